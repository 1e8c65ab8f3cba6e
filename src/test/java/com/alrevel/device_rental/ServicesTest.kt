/*
 * Checks the time, overlay, watchdog and MQTT services through what they broadcast, store and
 * draw. Commands go out as app broadcasts with send, which idles the main looper so each one is
 * handled before the next line. Time passes only through advance, which moves the looper's clock,
 * so countdowns and 30- or 60-second delays are exact. Overlay windows are read from Robolectric's
 * window manager, and their text from the Compose tree. Each test destroys the services it built,
 * so their receivers and windows are gone afterwards.
 */
package com.alrevel.device_rental

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.alrevel.device_rental.TestSupport.advance
import com.alrevel.device_rental.TestSupport.broadcasts
import com.alrevel.device_rental.TestSupport.prefs
import com.alrevel.device_rental.TestSupport.send
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** The time, overlay and watchdog services as the app joins them through broadcasts (J4, J14, J15, J17). */
@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Gives -1 if the last tick has no time extra, and throws if no tick was sent at all.
     */
    private fun lastTick() = broadcasts("TIME_TICK").last().getIntExtra("time", -1)

    /**
     * Lists the views added through the window manager and not yet removed.
     */
    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(ApplicationProvider.getApplicationContext<Context>().getSystemService(Context.WINDOW_SERVICE)).views

    @Test
    fun timeIsAddedSetClearedCountsDownAndOutlivesTheService() {
        TestSupport.app()
        val kiosk = Robolectric.buildService(KioskForegroundService::class.java).create()
        // Two minutes is 120 seconds. One second of looper time later, the tick reads 119, and the
        // same value is saved in remaining_time.
        send("ADD_TIME") { putExtra("minutes", 2) }
        advance(1_000)
        assertEquals(119, lastTick())
        assertEquals(119, prefs().getInt("remaining_time", 0))
        // After destroy, five more seconds pass with no countdown. The number of ticks so far is
        // recorded so the new service's first tick can be counted.
        kiosk.destroy()
        advance(5_000)
        val ticks = broadcasts("TIME_TICK").size

        val again = Robolectric.buildService(KioskForegroundService::class.java).create()
        // A new service sends one tick at once, from the saved 119, which shows the destroyed
        // service did not keep counting.
        assertEquals(ticks + 1, broadcasts("TIME_TICK").size)
        assertEquals(119, lastTick())
        // SET_TIME replaces the time rather than adding to it. CLEAR_TIME sets 0 and saves 0.
        send("SET_TIME") { putExtra("time", 50) }
        assertEquals(50, lastTick())
        send("CLEAR_TIME")
        assertEquals(0, lastTick())
        assertEquals(0, prefs().getInt("remaining_time", -1))
        again.destroy()
    }

    @Test
    fun floatingTimerFollowsTheTime() {
        TestSupport.app()
        prefs().edit().putBoolean("floating_timer_enabled", true).commit()
        val overlay = Robolectric.buildService(OverlayService::class.java).create()
        // 125 seconds shows as 02:05 (minutes and seconds). 3725 = 1 h 2 min 5 s, so it shows with
        // hours as 01:02:05.
        send("TIME_TICK") { putExtra("time", 125) }
        compose.onNodeWithText("02:05").assertExists()
        send("TIME_TICK") { putExtra("time", 3725) }
        compose.onNodeWithText("01:02:05").assertExists()
        overlay.destroy()
        // Destroying the overlay service removes every window it added.
        assertTrue(windows().isEmpty())
    }

    @Test
    fun networkLockOverlayStaysUntilHidden() {
        val app = TestSupport.app()
        val overlay = Robolectric.buildService(OverlayService::class.java,
            Intent(app, OverlayService::class.java).putExtra("mode", "NETWORK_LOCKED")).create().startCommand(0, 0)
        // Network-locked mode adds a single plain TextView window, not Compose content.
        assertTrue((windows().single() as TextView).text.startsWith("Network locked"))
        send("HIDE_NETWORK_LOCKED_OVERLAY")
        assertTrue(windows().isEmpty())
        overlay.destroy()
    }

    @Test
    fun timeRunningOutRedirectsToTheKioskWhenEnabled() {
        val app = TestSupport.app()
        prefs().edit().putBoolean("auto_redirect_enabled", true).commit()
        val overlay = Robolectric.buildService(OverlayService::class.java).create()
        val kiosk = Robolectric.buildService(KioskForegroundService::class.java).create()
        // With one second left, nothing opens yet. Once the tick reaches 0, MainActivity is
        // started because auto-redirect is on.
        send("SET_TIME") { putExtra("time", 1) }
        assertEquals(null, shadowOf(app).nextStartedActivity)
        advance(1_000)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        kiosk.destroy()
        overlay.destroy()
    }

    @Test
    fun watchdogStartsTheTimeAndMqttServicesEveryThirtySeconds() {
        val app = TestSupport.app()
        // Drains the started-service queue into class names, emptying it for the next call.
        val started = { generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList() }
        val both = listOf(KioskForegroundService::class.java.name, MqttService::class.java.name)
        val watchdog = Robolectric.buildService(WatchdogService::class.java).create()
        TestSupport.idle()
        assertEquals(both, started())
        // The queue was drained, so seeing both services again after 30 seconds proves a second
        // round of starts.
        advance(30_000)
        assertEquals(both, started())
        watchdog.destroy()
    }

    @Test
    fun externalTimerLocksSixtySecondsAfterMqttIsLostUnlessItComesBack() {
        TestSupport.app()
        prefs().edit().putBoolean("external_timer_enabled", true).commit()
        // No broker is configured, so the service reports itself disconnected (J7)
        val mqtt = Robolectric.buildService(MqttService::class.java).create()
        // waitUntil is used instead of idle because the disconnected status is posted from another
        // thread.
        TestSupport.waitUntil { broadcasts("MQTT_CONNECTION_STATUS").isNotEmpty() }
        // After 30 seconds disconnected, the connection comes back, which resets the 60-second
        // count. So 40 more seconds, 70 in all, lock nothing.
        advance(30_000)
        send("MQTT_CONNECTION_STATUS") { putExtra("connected", true) }
        advance(40_000)
        assertTrue(broadcasts("EXTERNAL_TIMER_STATUS").isEmpty())
        send("MQTT_CONNECTION_STATUS") { putExtra("connected", false) }
        // After it is lost again, nothing happens at 59 seconds. By 61 seconds there is one status
        // with active = false, also saved under external_timer_active.
        advance(59_000)
        assertTrue(broadcasts("EXTERNAL_TIMER_STATUS").isEmpty())
        advance(2_000)
        assertEquals(false, broadcasts("EXTERNAL_TIMER_STATUS").single().getBooleanExtra("active", true))
        assertEquals(false, prefs().getBoolean("external_timer_active", true))
        mqtt.destroy()
    }
}
