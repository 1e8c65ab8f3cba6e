/*
 * Handles the MQTT side of charge protection: coin messages become ADD_TIME broadcasts, and
 * "esp/timer" messages or a lost connection set the external timer's active state. That state is
 * saved under "external_timer_active" and announced through an EXTERNAL_TIMER_STATUS broadcast to
 * the app's own package. A connection-status receiver registered in onStart drives a one-minute
 * grace timer that locks only if the connection stays down, and onStop unregisters it and cancels
 * the timer. The pending runnable and the grace flag are shared by the receiver, message handling
 * and the timer itself, and every change to them happens under the instance's lock.
 */
package com.alrevel.device_rental

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import org.eclipse.paho.client.mqttv3.MqttClient

class ChargeProtectionMqttHandler : MqttHandler {
    /**
     * Bound to the main looper, so the expiry runnable runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var disconnectionRunnable: Runnable? = null
    /**
     * True from the moment a grace timer is posted until it fires or is cancelled.
     */
    private var isGracePeriodActive = false

    override fun onStart(context: Context) {
        val filter = IntentFilter("com.example.jds_client.MQTT_CONNECTION_STATUS")
        // Not exported, so only broadcasts sent from within the app reach connectionReceiver.
        ContextCompat.registerReceiver(context, connectionReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        Log.d("ChargeProtectionMqttHandler", "Started and registered connectionReceiver")
    }

    override fun onStop(context: Context) {
        try {
            // Unregistering a receiver that is not registered throws; catching it here means the
            // timer below is still cancelled.
            context.unregisterReceiver(connectionReceiver)
            Log.d("ChargeProtectionMqttHandler", "Stopped and unregistered connectionReceiver")
        } catch (e: Exception) {
            Log.e("ChargeProtectionMqttHandler", "Error unregistering receiver", e)
        }
        cancelDisconnectionTimer("Service Stopping")
    }

    /**
     * Returns true when the topic was handled, and false for any other topic or for a coin payload
     * that is not an integer.
     */
    override fun handleMessage(topic: String, payload: String, context: Context, deviceId: String): Boolean {
        val trimmedDeviceId = deviceId.trim()
        if (topic == "esp/timer") {
            // Case-insensitive match: "ON" or "On" activate, while anything else, such as "1" or
            // "off", deactivates.
            val isActive = payload.lowercase() == "on"
            Log.d("ChargeProtectionMqttHandler", "Topic Message: esp/timer -> isActive=$isActive")
            if (isActive) {
                // Both branches cancel a pending grace timer first, so its later expiry cannot
                // overwrite the state just received.
                cancelDisconnectionTimer("esp/timer ON received")
                updateExternalTimerState(context, true)
            } else {
                // When timer is set to OFF, trigger IMMEDIATE lock 
                Log.d("ChargeProtectionMqttHandler", "esp/timer OFF received. Triggering IMMEDIATE lock.")
                cancelDisconnectionTimer("esp/timer OFF received")
                updateExternalTimerState(context, false)
            }
            return true
        }

        // topic structure is "coins/{deviceId}"
        if (topic == "coins/$trimmedDeviceId") {
            // A payload such as "5.5" or "ten" fails toIntOrNull, is logged, and nothing is
            // broadcast.
            val minutes = payload.toIntOrNull() ?: run {
                Log.e("ChargeProtectionMqttHandler", "Invalid payload for coins/$trimmedDeviceId: $payload")
                return false
            }
            Log.d("ChargeProtectionMqttHandler", "Received $minutes minutes for $trimmedDeviceId. Sending ADD_TIME.")
            val intent = Intent("com.example.jds_client.ADD_TIME").apply {
                putExtra("minutes", minutes)
                setPackage(context.packageName) // Targeted broadcast to own package
            }
            context.sendBroadcast(intent)
            return true
        }
        return false
    }
    
    private val connectionReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.example.jds_client.MQTT_CONNECTION_STATUS") {
                // A missing "connected" extra counts as disconnected and starts the grace timer.
                val isConnected = intent.getBooleanExtra("connected", false)
                Log.d("ChargeProtectionMqttHandler", "Aggressive Health Check: connected=$isConnected")
                
                // Only control grace period here
                if (isConnected) {
                    cancelDisconnectionTimer("MQTT Reconnected")
                } else {
                    startDisconnectionTimer(context, "MQTT Disconnected (Aggressive Health Check)")
                }
            }
        }
    }

    /**
     * Skips when the feature is off, clearing any pending timer, or when already locked with
     * nothing pending. Otherwise it posts the lock runnable only once, so repeated disconnect
     * broadcasts neither restart nor stack the countdown.
     */
    private fun startDisconnectionTimer(context: Context, reason: String) {
        synchronized(this) {
            val prefs = SecurePreferences.get(context)
            val isExtTimerEnabled = prefs.getBoolean("external_timer_enabled", false)
            // Defaults to true, so a device that never received a timer state counts as unlocked
            // and can still be locked by the grace timer.
            val isExtTimerActive = prefs.getBoolean("external_timer_active", true)

            if (!isExtTimerEnabled) {
                Log.d("ChargeProtectionMqttHandler", "StartTimer skipped: Feature disabled. Reason: $reason")
                cancelDisconnectionTimer("Feature disabled during start attempt")
                return
            }

            // Example: if external_timer_active is already false and no runnable is pending, the
            // lock has already happened, so no second lock is scheduled.
            if (!isExtTimerActive && disconnectionRunnable == null) {
                Log.d("ChargeProtectionMqttHandler", "StartTimer skipped: Already locked. Reason: $reason")
                return
            }

            // Only start if not already running
            if (!isGracePeriodActive && disconnectionRunnable == null) {
                isGracePeriodActive = true
                val startTime = System.currentTimeMillis()
                Log.d("ChargeProtectionMqttHandler", "STARTING 1-minute grace period timer. Reason: $reason, StartTime: $startTime")
                disconnectionRunnable = Runnable {
                    synchronized(this) {
                         val endTime = System.currentTimeMillis()
                         // Re-reads the setting at expiry, because the feature may have been
                         // switched off during the minute.
                         val stillEnabled = prefs.getBoolean("external_timer_enabled", false)
                         if (stillEnabled) {
                             Log.d("ChargeProtectionMqttHandler", "Grace period EXPIRED at $endTime (waited ${endTime - startTime}ms). Triggering LOCK.")
                             updateExternalTimerState(context, false)
                         } else {
                              Log.d("ChargeProtectionMqttHandler", "Grace period expired but feature was DISABLED. Ignoring lock.")
                         }
                         // Clearing both fields lets the next disconnection start a fresh
                         // countdown.
                         disconnectionRunnable = null
                         isGracePeriodActive = false
                    }
                }
                // 60_000 ms is the one-minute grace period.
                handler.postDelayed(disconnectionRunnable!!, 60_000L)
            } else {
                Log.d("ChargeProtectionMqttHandler", "StartTimer: Grace period already counting down. Ignoring redundant trigger. Reason: $reason")
            }
        }
    }

    /**
     * Does nothing and logs nothing when no timer is pending, so callers can invoke it
     * unconditionally.
     */
    private fun cancelDisconnectionTimer(reason: String) {
         synchronized(this) {
              if (disconnectionRunnable != null || isGracePeriodActive) {
                   Log.d("ChargeProtectionMqttHandler", "CANCELLING grace period timer. Reason: $reason")
                   disconnectionRunnable?.let { handler.removeCallbacks(it) }
                   disconnectionRunnable = null
                   isGracePeriodActive = false
              }
         }
    }

    /**
     * The saved value is what startDisconnectionTimer reads for its already-locked check, and the
     * broadcast reaches only this package.
     */
    private fun updateExternalTimerState(context: Context, isActive: Boolean) {
        Log.d("ChargeProtectionMqttHandler", "Broadcasting External Timer State: isActive=$isActive")
        SecurePreferences.get(context).edit().putBoolean("external_timer_active", isActive).apply()
        
        val intent = Intent("com.example.jds_client.EXTERNAL_TIMER_STATUS").apply {
            putExtra("active", isActive)
            setPackage(context.packageName) // Targeted broadcast to own package
        }
        context.sendBroadcast(intent)
    }

    /**
     * The coin topic needs a non-empty trimmed id, and "esp/timer" needs the feature enabled. Both
     * use QoS 1, and a failed subscribe is only logged, so one failure does not stop the other.
     */
    override fun updateSubscriptions(client: MqttClient, context: Context, deviceId: String, isCoinListening: Boolean) {
        val trimmedDeviceId = deviceId.trim()
        if (trimmedDeviceId.isNotEmpty()) {
            try {
                client.subscribe("coins/$trimmedDeviceId", 1)
                Log.d("ChargeProtectionMqttHandler", "Subscribed to coins/$trimmedDeviceId")
            } catch (e: Exception) {
                Log.e("ChargeProtectionMqttHandler", "Failed to subscribe to coins/$trimmedDeviceId: ${e.message}")
            }
        }

        // Also subscribe to external timer topic if enabled
        val prefs = SecurePreferences.get(context)
        val isExternalTimerEnabled = prefs.getBoolean("external_timer_enabled", false)
        if (isExternalTimerEnabled) {
            try {
                client.subscribe("esp/timer", 1)
                Log.d("ChargeProtectionMqttHandler", "Subscribed to esp/timer")
            } catch (e: Exception) {
                Log.e("ChargeProtectionMqttHandler", "Failed to subscribe to esp/timer: ${e.message}")
            }
        }
    }
}
