/*
 * Holds the helpers every test here shares. app() clears process-wide singletons before a test
 * touches the application; prefs() opens the app's SecurePreferences; send and broadcasts use the
 * app's prefixed broadcast actions; idle, advance and waitUntil drive the main looper. app() must
 * run before any activity, service or view model is built, so none of them picks up the previous
 * test's cached objects.
 */
package com.alrevel.device_rental

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory
import androidx.test.core.app.ApplicationProvider
import com.alrevel.device_rental.stubs.LicenseServerStub
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Shared set-up: a fresh app per test, the stand-in settings, and waiting on the main looper. */
object TestSupport {
    fun app(): Application {
        // FlavorConfig caches its instance with the application context; Robolectric makes a new application per test.
        FlavorConfig.Companion::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // So does the default view-model factory that MainActivity's viewModels() uses.
        AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Points the licence check at the local server, whose url is created once per JVM through
        // its lazy property.
        System.setProperty("device_rental.license_url", LicenseServerStub.url)
        return ApplicationProvider.getApplicationContext()
    }

    fun prefs() = SecurePreferences.get(ApplicationProvider.getApplicationContext())

    fun send(action: String, extras: Intent.() -> Unit = {}) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // The action gets the com.example.jds_client. prefix and is limited to the app's package.
        // idle() then delivers it to registered receivers before send returns.
        app.sendBroadcast(Intent("com.example.jds_client.$action").setPackage(app.packageName).apply(extras))
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Runs every task due within millis of looper time, with no real waiting.
     */
    fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper until [condition] holds (work on other threads posts back to it). */
    fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
        // Real time bounds the wait, polling every 50 ms. With the default 15000 ms, it throws
        // IllegalStateException once that much time passes without the condition holding.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met within $timeoutMs ms" }
            Thread.sleep(50)
        }
    }

    /**
     * Returns every broadcast the app has sent since this application was created, in order,
     * filtered to one action.
     */
    fun broadcasts(action: String): List<Intent> =
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).broadcastIntents
            .filter { it.action == "com.example.jds_client.$action" }
}
