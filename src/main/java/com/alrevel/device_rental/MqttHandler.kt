/*
 * Contract for MQTT handlers: handleMessage returns a Boolean for each topic and payload, and
 * updateSubscriptions works on a client. onStart and onStop default to no-ops.
 */
package com.alrevel.device_rental

import android.content.Context
import org.eclipse.paho.client.mqttv3.MqttClient

interface MqttHandler {
    // Optional lifecycle callbacks
    fun onStart(context: Context) {}

    fun onStop(context: Context) {}

    fun handleMessage(topic: String, payload: String, context: Context, deviceId: String): Boolean
    fun updateSubscriptions(client: MqttClient, context: Context, deviceId: String, isCoinListening: Boolean)
}
