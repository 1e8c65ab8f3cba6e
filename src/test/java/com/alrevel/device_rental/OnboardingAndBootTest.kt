/*
 * Walks the onboarding screen and the boot receiver through the app's real manifest under
 * Robolectric. Both rest on the same readiness: every permission check passing, which
 * passEveryCheck arranges with shadows, plus stored MQTT settings. Until both hold, onboarding
 * stays open and a boot starts nothing. Compose nodes are found by their visible text. Started
 * activities and services are popped one at a time from the application's shadow, so each check
 * sees only what happened since the last one.
 */
package com.alrevel.device_rental

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import com.alrevel.device_rental.TestSupport.idle
import com.alrevel.device_rental.TestSupport.prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** J1 onboarding and J2 boot, through OnboardingActivity and BootReceiver as the manifest joins them. */
@RunWith(RobolectricTestRunner::class)
class OnboardingAndBootTest {
    /**
     * An empty rule launches nothing itself. The tests start activities on their own, and the rule
     * finds whatever Compose content they show.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /** Every check of allPermissionsGranted made to pass with the shadows that stand for the system screens. */
    private fun passEveryCheck(app: Application) {
        // Each line satisfies one check, in this order: ignoring battery optimization, drawing
        // overlays, fine location, and installing packages.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The manifest's HOME activity is the only one, so it is the default launcher.
        val home = app.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY
        )
        assertEquals(MainActivity::class.java.name, home?.activityInfo?.name)
    }

    /**
     * Each call pops the next started activity off the shadow's queue, giving null once the queue
     * is empty.
     */
    private fun nextActivity(app: Application) = shadowOf(app).nextStartedActivity?.component?.className

    @Test
    fun onboardingStoresTheTypedMqttSettingsAndAReadyDeviceGoesStraightToMain() {
        val app = TestSupport.app()
        val scenario = ActivityScenario.launch(OnboardingActivity::class.java)
        // Before any grant, at least one check reads Missing.
        assertTrue(compose.onAllNodesWithText("Missing").fetchSemanticsNodes().isNotEmpty())

        passEveryCheck(app)
        // Coming back from the system screens reads the checks again; without MQTT settings it stays.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.onAllNodesWithText("Missing").assertCountEquals(0)
        // The screen shows six checks, and all of them now read Granted.
        compose.onAllNodesWithText("Granted").assertCountEquals(6)
        // No activity has started yet, because the checks pass but the MQTT fields are still
        // empty.
        assertNull(nextActivity(app))

        // Fields are found by their label and scrolled to first, since they can lie below the
        // visible part of the screen.
        mapOf("MQTT server" to "127.0.0.2", "MQTT device id" to "kiosk1",
            "Charge MQTT server" to "127.0.0.1", "Charge MQTT device id" to "charger1").forEach { (field, text) ->
            compose.onNodeWithText(field).performScrollTo().performTextInput(text)
        }
        compose.onNodeWithText("Proceed").performScrollTo().performClick()
        // mqtt_server and mqtt_device_id are never typed; Proceed fills them from the active pair.
        val stored = listOf("centralized_mqtt_server", "centralized_mqtt_device_id", "charge_mqtt_server",
            "charge_mqtt_device_id", "mqtt_server", "mqtt_device_id").map { prefs().getString(it, null) }
        // The flavor forces mode 2, so the charge broker is the active one.
        assertEquals(listOf("127.0.0.2", "kiosk1", "127.0.0.1", "charger1", "127.0.0.1", "charger1"), stored)
        // Proceed starts MainActivity and finishes onboarding.
        assertEquals(MainActivity::class.java.name, nextActivity(app))
        scenario.onActivity { assertTrue(it.isFinishing) }

        // Once setup is stored, a second onboarding forwards to MainActivity at once and finishes
        // itself.
        val again = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, nextActivity(app))
        assertTrue(again.isFinishing)
    }

    @Test
    fun bootStartsTheKioskOnlyWhenSetupIsDone() {
        val app = TestSupport.app()
        // The broadcast is addressed to BootReceiver explicitly, and idle() runs the main looper
        // so the receiver has acted before the checks.
        fun boot(action: String) {
            app.sendBroadcast(Intent(action).setClass(app, BootReceiver::class.java))
            idle()
        }
        // On a fresh app, neither an activity nor a service is started.
        boot(Intent.ACTION_BOOT_COMPLETED)
        assertNull("setup not done", nextActivity(app))
        assertNull(shadowOf(app).nextStartedService)

        passEveryCheck(app)
        // With every check passing and the active MQTT keys set, setup counts as done.
        prefs().edit().putString("mqtt_server", "127.0.0.1").putString("mqtt_device_id", "charger1").commit()
        // Setup is done, but a package-replaced broadcast still starts nothing; only boot
        // completed does.
        boot(Intent.ACTION_MY_PACKAGE_REPLACED)
        assertNull("another action", nextActivity(app))
        assertNull(shadowOf(app).nextStartedService)

        boot(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(MainActivity::class.java.name, nextActivity(app))
        // Drains the started-service queue in order: the time service first, then the watchdog.
        val services = generateSequence { shadowOf(app).nextStartedService?.component?.className }.toList()
        assertEquals(listOf(KioskForegroundService::class.java.name, WatchdogService::class.java.name), services)
    }
}
