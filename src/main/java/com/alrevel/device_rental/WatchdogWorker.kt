/*
 * Periodic background work. Once onboarding permissions and MQTT are set up, it starts the kept
 * services and the watchdog service.
 */
package com.alrevel.device_rental

import android.content.Context
import android.content.Intent
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * Restarts the app's services when setup is complete, as BootReceiver decides; otherwise does
 * nothing. Always succeeds so the periodic schedule keeps its pace.
 */
class WatchdogWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val context = applicationContext
        if (OnboardingActivity.allPermissionsGranted(context) && OnboardingActivity.isMqttConfigured(context)) {
            WatchdogService.startAppServices(context)
            // Starting WatchdogService here brings its 30-second loop back if the system had
            // stopped it. Like the kiosk service, it uses a foreground start unless the mode is
            // basic.
            WatchdogService.startKeptService(context, Intent(context, WatchdogService::class.java), foreground = true)
        }
        return Result.success()
    }
}
