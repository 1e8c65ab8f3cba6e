/*
 * Runs the rental countdown as a foreground service. The remaining seconds are restored from
 * preferences at creation, then changed by in-app broadcasts or by a one-second tick on the main
 * thread. Every change passes through setTime, which clamps, stores, broadcasts and reschedules,
 * so storage and listeners always see the in-memory value. One further broadcast makes the service
 * wipe the data of the packages listed under deep_freeze_packages, but only when the app is device
 * owner. The companion's notification builder takes its channel as a parameter, so it is not tied
 * to this service's channel.
 */
package com.alrevel.device_rental

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Holds the remaining seconds and counts them down once a second. Every new value is stored as
 * "remaining_time" and broadcast as TIME_TICK ("time").
 */
class KioskForegroundService : Service() {
    /**
     * The receiver callbacks and the tick all run on the main looper, so remainingTime is never
     * changed from two threads at once.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the seconds left and is never negative once setTime has run. A value of 0 means the
     * countdown is stopped and no tick is queued.
     */
    private var remainingTime = 0

    private val tick = object : Runnable {
        override fun run() {
            // Each tick calls setTime, and setTime posts the next tick. At 0 no further tick is
            // posted, so a start of 3 runs 2, 1, 0 and then stops.
            if (remainingTime > 0) setTime(remainingTime - 1)
        }
    }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // For ADD_TIME, missing extras count as 0. For example, 10 seconds left plus minutes=2
            // and seconds=30 gives 10 + 120 + 30 = 160. A total below zero is clamped to 0 by
            // setTime.
            when (intent.action) {
                "com.example.jds_client.ADD_TIME" -> setTime(
                    remainingTime + intent.getIntExtra("minutes", 0) * 60 + intent.getIntExtra("seconds", 0)
                )
                "com.example.jds_client.SET_TIME" -> setTime(intent.getIntExtra("time", 0))
                "com.example.jds_client.CLEAR_TIME" -> setTime(0)
                "com.example.jds_client.CLEAR_DATA" -> clearDeepFreezeData()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter().apply {
            addAction("com.example.jds_client.ADD_TIME")
            addAction("com.example.jds_client.SET_TIME")
            addAction("com.example.jds_client.CLEAR_TIME")
            addAction("com.example.jds_client.CLEAR_DATA")
        }
        // With RECEIVER_NOT_EXPORTED, other apps' broadcasts are not delivered to this receiver.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // The overlay service follows the time broadcasts for the floating timer and auto-redirect.
        startService(Intent(this, OverlayService::class.java))
        // Restoring through setTime re-broadcasts the saved value and restarts the tick if time
        // was left when the service last stopped.
        setTime(SecurePreferences.get(this).getInt("remaining_time", 0))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Called on every start, since each startForegroundService expects it.
        startForeground(NOTIFICATION_ID, buildNotification(this, CHANNEL_ID, "Kiosk", "Kiosk time service running"))
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then reloads the saved time.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Removes any pending tick so the handler keeps no reference to the runnable after
        // destruction.
        handler.removeCallbacks(tick)
        unregisterReceiver(receiver)
        super.onDestroy()
    }

    private fun setTime(seconds: Int) {
        // Negative input becomes 0; for example, -5 is stored and broadcast as 0.
        remainingTime = seconds.coerceAtLeast(0)
        // apply() writes in the background. The clamped value is what gets stored.
        SecurePreferences.get(this).edit().putInt("remaining_time", remainingTime).apply()
        sendBroadcast(Intent("com.example.jds_client.TIME_TICK").apply {
            putExtra("time", remainingTime)
            // setPackage keeps the broadcast inside this app.
            setPackage(packageName)
        })
        // Removing before reposting keeps at most one tick pending. Without it, each ADD_TIME or
        // SET_TIME would add another runnable and the countdown would speed up.
        handler.removeCallbacks(tick)
        if (remainingTime > 0) handler.postDelayed(tick, 1000)
    }

    /**
     * Only a device owner may clear another app's data; otherwise nothing happens.
     */
    private fun clearDeepFreezeData() {
        val dpm = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // The API-level check is there because clearApplicationUserData exists only from API 28
        // (P) on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || !dpm.isDeviceOwnerApp(packageName)) {
            Log.d("KioskForegroundService", "CLEAR_DATA skipped: not device owner")
            return
        }
        val admin = ComponentName(this, MyDeviceAdminReceiver::class.java)
        // A missing set reads as empty, so nothing is cleared.
        val packages = SecurePreferences.get(this).getStringSet("deep_freeze_packages", emptySet()) ?: emptySet()
        for (pkg in packages) {
            // Each package is requested separately. Results arrive later on the main executor and
            // are only logged, one line per package.
            dpm.clearApplicationUserData(admin, pkg, mainExecutor) { name, succeeded ->
                Log.d("KioskForegroundService", "Cleared data of $name: $succeeded")
            }
        }
    }

    companion object {
        private const val CHANNEL_ID = "kiosk_service"
        private const val NOTIFICATION_ID = 1

        fun buildNotification(context: Context, channelId: String, name: String, text: String): android.app.Notification {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // IMPORTANCE_LOW keeps the ongoing notification silent. Creating a channel that
                // already exists does not duplicate it, so calling this on every start is fine.
                val channel = NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW)
                context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
            }
            return NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(name)
                .setContentText(text)
                .setOngoing(true)
                .build()
        }
    }
}
