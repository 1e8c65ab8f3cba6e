package com.alrevel.device_rental

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import com.alrevel.device_rental.TestSupport.advance
import com.alrevel.device_rental.TestSupport.broadcasts
import com.alrevel.device_rental.TestSupport.prefs
import com.alrevel.device_rental.TestSupport.send
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
    private fun lastTick() = broadcasts("TIME_TICK").last().getIntExtra("time", -1)

    private fun windows(): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(TestSupport.app().getSystemService(Context.WINDOW_SERVICE)).views

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + node.children.flatMap(::texts)

    private fun timerText(): List<String> =
        texts(((windows().single() as ViewGroup).getChildAt(0) as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode)

    @Test
    fun timeIsAddedSetClearedCountsDownAndOutlivesTheService() {
        TestSupport.app()
        val kiosk = Robolectric.buildService(KioskForegroundService::class.java).create()
        send("ADD_TIME") { putExtra("minutes", 2) }
        advance(1_000)
        assertEquals(119, lastTick())
        assertEquals(119, prefs().getInt("remaining_time", 0))
        kiosk.destroy()
        advance(5_000)
        val ticks = broadcasts("TIME_TICK").size

        val again = Robolectric.buildService(KioskForegroundService::class.java).create()
        assertEquals(ticks + 1, broadcasts("TIME_TICK").size)
        assertEquals(119, lastTick())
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
        send("TIME_TICK") { putExtra("time", 125) }
        advance(100)
        assertEquals(listOf("02:05"), timerText())
        send("TIME_TICK") { putExtra("time", 3725) }
        advance(100)
        assertEquals(listOf("01:02:05"), timerText())
        overlay.destroy()
        assertTrue(windows().isEmpty())
    }

    @Test
    fun networkLockOverlayStaysUntilHidden() {
        val app = TestSupport.app()
        val overlay = Robolectric.buildService(OverlayService::class.java,
            android.content.Intent(app, OverlayService::class.java).putExtra("mode", "NETWORK_LOCKED")).create().startCommand(0, 0)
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
        val watchdog = Robolectric.buildService(WatchdogService::class.java).create()
        repeat(2) {
            advance(if (it == 0) 0 else 30_000)
            val started = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
            assertEquals(listOf(KioskForegroundService::class.java.name, MqttService::class.java.name), started)
        }
        watchdog.destroy()
    }
}
