/*
 * Serves as the application class and hands WorkManager a default-built configuration whenever
 * WorkManager asks for one.
 */
package com.alrevel.device_rental

import android.app.Application
import androidx.work.Configuration

// No library manifests are merged (no startup provider): WorkManager initialises on demand from here.
class DeviceRentalApp : Application(), Configuration.Provider {
    override val workManagerConfiguration get() = Configuration.Builder().build()
}
