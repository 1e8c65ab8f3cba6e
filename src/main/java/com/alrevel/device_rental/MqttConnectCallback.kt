/*
 * Handles the main MQTT client's connection and message events and keeps MqttService's shared
 * state in step. On connect, it clears the connecting flag, publishes the status and refreshes
 * subscriptions; it then clears lastSentRates under the service lock before calling
 * sendRatesPayload. Incoming messages go first to the flavor handler, and only those it does not
 * claim fall through. Of these, coins/status and time/ topics are rebroadcast as intents.
 */
package com.alrevel.device_rental

import android.content.Intent
import android.util.Log
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttMessage

class MqttConnectCallback(private val service: MqttService) : MqttCallbackExtended {

    override fun connectComplete(reconnect: Boolean, serverURI: String) {
        Log.d("MQTT", "Connect complete. Reconnect: $reconnect, URI: $serverURI")
        service.lastMqttActivityTime = System.currentTimeMillis()
        service.isConnecting = false
        service.sendMqttConnectionStatus()
        service.updateSubscriptions()
        // Locks on the service object itself, so this reset shares one monitor with any other code
        // that synchronizes on the service.
        synchronized(service) {
            service.lastSentRates = null
        }
        service.sendRatesPayload()
    }

    override fun connectionLost(cause: Throwable?) {
        Log.e("MQTT", "Connection lost: ${cause?.message}")
        service.isConnecting = false
        service.sendMqttConnectionStatus()
    }

    override fun messageArrived(topic: String?, message: MqttMessage?) {
        service.lastMqttActivityTime = System.currentTimeMillis()
        topic ?: return
        val payload = message?.toString()?.trim() ?: ""
        Log.d("MQTT", "Message arrived. Topic: $topic, Payload: '$payload', Mode: ${service.operationMode}, DeviceID: ${service.currentDeviceId}")
        // A missing flavorConfig or mqttHandler yields false, so the fallback routing below still
        // runs.
        val processed = service.flavorConfig?.mqttHandler?.handleMessage(
            topic, payload, service, service.currentDeviceId
        ) ?: false

        if (processed) return

        if (topic == "coins/status") {
            val intent = Intent("com.example.jds_client.COIN_STATUS_RECEIVED").apply {
                putExtra("status", payload)
                // setPackage limits delivery to receivers inside this app's own package.
                setPackage(service.packageName)
            }
            service.sendBroadcast(intent)
        } else if (topic.startsWith("time/")) {
            // A payload of "120" is sent as 120, while a non-numeric payload such as "abc" becomes
            // null and is sent as 0.
            val timeValue = payload.toIntOrNull()
            val intent = Intent("com.example.jds_client.ACCOUNT_TIME_RECEIVED").apply {
                putExtra("time", timeValue ?: 0)
                putExtra("topic", topic)
                setPackage(service.packageName)
            }
            service.sendBroadcast(intent)
        }
    }

    override fun deliveryComplete(token: IMqttDeliveryToken?) {}
}
