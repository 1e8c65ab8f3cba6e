/*
 * Receives Paho MQTT events for the charge client and writes them into shared MqttService state.
 * Connect and connection loss both clear isChargeConnecting and push the connection status;
 * connect also stamps the activity time and refreshes subscriptions. Each arriving message is
 * passed to the flavor's mqttHandler, along with a device id read from secure preferences.
 */
package com.alrevel.device_rental

import android.util.Log
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttMessage

class ChargeMqttCallback(private val service: MqttService) : MqttCallbackExtended {

    override fun connectComplete(reconnect: Boolean, serverURI: String) {
        Log.d("MQTT", "Charge client Connect complete.")
        service.lastChargeMqttActivityTime = System.currentTimeMillis()
        service.isChargeConnecting = false
        service.sendMqttConnectionStatus()
        service.updateSubscriptions()
    }

    override fun connectionLost(cause: Throwable?) {
        Log.e("MQTT", "Charge client Connection lost: ${cause?.message}")
        service.isChargeConnecting = false
        service.sendMqttConnectionStatus()
    }

    override fun messageArrived(topic: String?, message: MqttMessage?) {
        // The activity time is stamped before the null-topic check, so a delivery with no topic
        // still counts as activity.
        service.lastChargeMqttActivityTime = System.currentTimeMillis()
        topic ?: return
        val payload = message?.toString()?.trim() ?: ""
        Log.d("MQTT", "Charge Message arrived. Topic: $topic, Payload: '$payload'")
        
        // If the key was never stored, the device id passed on is an empty string.
        val deviceId = SecurePreferences.get(service).getString("charge_mqtt_device_id", "") ?: ""

        service.flavorConfig?.mqttHandler?.handleMessage(
            topic, payload, service, deviceId
        )
    }

    override fun deliveryComplete(token: IMqttDeliveryToken?) {}
}
