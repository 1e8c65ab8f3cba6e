/*
 * Keeps the kiosk and MQTT services alive with a main-thread runnable that reposts itself. The
 * service itself stays in the foreground with a sticky restart. The loop starts in onCreate, not
 * onStartCommand, so repeated start requests never stack extra loops. startAppServices and
 * startKeptService live in the companion so that other callers, such as the periodic worker, start
 * services under the same foreground rules.
 */
package com.alrevel.device_rental

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

/**
 * Every 30 seconds starts MqttService and KioskForegroundService again; starting a running
 * service only repeats onStartCommand, so this brings back whichever one is gone.
 */
class WatchdogService : Service() {
    private val handler = Handler(Looper.getMainLooper())

    private val check = object : Runnable {
        override fun run() {
            startAppServices(this@WatchdogService)
            // Reposting from inside run keeps exactly one pending callback, which is the one
            // onDestroy removes.
            handler.postDelayed(this, 30_000L)
        }
    }

    override fun onCreate() {
        super.onCreate()
        handler.post(check)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, KioskForegroundService.buildNotification(this, CHANNEL_ID, "Watchdog", "Keeping the kiosk running"))
        // If the system kills the service, START_STICKY has it recreated, and onCreate then starts
        // the loop again.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        handler.removeCallbacks(check)
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "watchdog_service"
        private const val NOTIFICATION_ID = 2

        fun startAppServices(context: Context) {
            startKeptService(context, Intent(context, KioskForegroundService::class.java), foreground = true)
            startKeptService(context, Intent(context, MqttService::class.java), foreground = false)
        }

        /**
         * Foreground starts are used unless the app is in basic mode, as BootReceiver does. A start
         * the system refuses (the app in the background) is logged and tried on the next round.
         */
        fun startKeptService(context: Context, intent: Intent, foreground: Boolean) {
            // The mode comes from the flavor's forced mode, otherwise the stored global config,
            // otherwise 1, and only 0 turns foreground starts off. Example: with no forced mode
            // and no stored config, mode is 1, so on Android 8 or later the kiosk service goes
            // through startForegroundService.
            val mode = FlavorConfig.get(context).forceMode ?: ConfigManager(context).getGlobalConfigSync()?.operationMode ?: 1
            try {
                // startForegroundService exists only from Android O, so older versions always take
                // startService.
                if (foreground && mode != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: Exception) {
                Log.e("WatchdogService", "Could not start ${intent.component?.className}", e)
            }
        }
    }
}
