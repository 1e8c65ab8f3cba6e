/*
 * Starts the app after the device finishes booting, but only when permissions are granted and MQTT
 * is configured. It opens MainActivity in a new task, then reads the saved operation mode and
 * starts the kiosk and watchdog services, as foreground services outside basic mode on newer
 * Android versions.
 */
package com.alrevel.device_rental

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            if (OnboardingActivity.allPermissionsGranted(context) && OnboardingActivity.isMqttConfigured(context)) {
                // 1. Always launch the main UI
                val intent = Intent(context, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)

                // 2. Check Persisted Operation Mode
                val prefs = SecurePreferences.get(context)
                val isBasicModeLegacy = prefs.getBoolean("basic_mode", false)
                // Falls back to the older "basic_mode" flag when "operation_mode" was never saved:
                // basic_mode true gives 0, otherwise 1.
                val operationMode = prefs.getInt("operation_mode", if (isBasicModeLegacy) 0 else 1) // 0 = basic mode
                val isBasicMode = (operationMode == 0)

                // 3. Start Kiosk Service
                val kioskIntent = Intent(context, KioskForegroundService::class.java)
                
                // Start Watchdog Service
                val watchdogIntent = Intent(context, WatchdogService::class.java)
                
                // Foreground starts need API 26, so older devices, and basic mode on any version,
                // use startService instead.
                if (!isBasicMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(kioskIntent)
                    context.startForegroundService(watchdogIntent)
                } else {
                    context.startService(kioskIntent)
                    context.startService(watchdogIntent)
                }
            }
        }
    }
}
