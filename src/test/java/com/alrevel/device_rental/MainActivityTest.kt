/*
 * Drives MainActivity through ActivityScenario and the Compose test rule. It feeds the activity
 * the same broadcasts the services would send and checks the broadcasts, preferences, audio volume
 * and views that result. launch writes preferences before the activity starts, so each test sets
 * its starting state there, and the @After close relies on launch having run. Services are built
 * with Robolectric where a test needs them running, and each such test destroys them at its end.
 */
package com.alrevel.device_rental

import android.bluetooth.BluetoothManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioManager
import android.util.LruCache
import android.view.View
import android.view.WindowManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry.getInstrumentation
import com.alrevel.device_rental.TestSupport.broadcasts
import com.alrevel.device_rental.TestSupport.prefs
import com.alrevel.device_rental.TestSupport.send
import com.alrevel.device_rental.TestSupport.waitUntil
import com.alrevel.device_rental.ui.formatTime
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The kiosk screens of MainActivity (J3, J6, J10, J12, J18), fed by broadcasts as the services send them. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>

    /** Stores [settings] (no time left unless given), starts MainActivity and returns its view model. */
    private fun launch(settings: SharedPreferences.Editor.() -> Unit = {}): MainViewModel {
        // remaining_time 0 is written first so the settings block can override it. commit, unlike
        // apply, finishes the write before the activity starts.
        prefs().edit().putInt("remaining_time", 0).apply(settings).commit()
        lateinit var vm: MainViewModel
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // onActivity runs its block before returning, so the lateinit vm is set by the time it is
        // returned.
        scenario.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        return vm
    }

    /**
     * Every test must call launch, or reading the uninitialised scenario here throws.
     */
    @After
    fun close() = scenario.close()

    /**
     * Taps Admin, types the password and submits; one test passes a wrong password to check the
     * refusal.
     */
    private fun openAdmin(password: String) {
        compose.onNodeWithText("Admin").performClick()
        compose.onNodeWithText("Admin password").performTextInput(password)
        compose.onNodeWithText("Enter").performClick()
    }

    private fun installApp(pkg: String, label: String) {
        val pm = TestSupport.app().packageManager
        // Registers an installed package with only a label and a solid red icon for the screen to
        // list and draw.
        shadowOf(pm).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        shadowOf(pm).setApplicationIcon(pkg, ColorDrawable(Color.RED))
    }

    // Only AppIconFetcher fills its icon cache, so an entry shows the screen loaded appicon://<package> through it.
    private fun iconLoaded(pkg: String): Boolean {
        // iconCache is private and static, so it is read by reflection with a null receiver; its
        // keys are package names.
        val icons = AppIconFetcher::class.java.getDeclaredField("iconCache").apply { isAccessible = true }.get(null) as LruCache<String, *>
        return icons.get(pkg) != null
    }

    @Test
    fun addedTimeUnlocksTheHomeScreenWithTheTimeAndPinnedAppIcons() {
        val pkg = "org.example.game"
        installApp(pkg, "Game")
        val kiosk = Robolectric.buildService(KioskForegroundService::class.java).create()
        launch { putStringSet("pinned_packages", setOf(pkg)) }
        compose.onNodeWithText("Insert Coin").assertIsDisplayed()

        // 2 minutes become 120 seconds, shown as formatTime(120). The pinned label appears once
        // the app list loads, and the icon is confirmed through the cache.
        send("ADD_TIME") { putExtra("minutes", 2) }
        compose.onNodeWithText(formatTime(120)).assertIsDisplayed()
        waitUntil { compose.onAllNodesWithText("Game").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Game").assertIsDisplayed()
        waitUntil { iconLoaded(pkg) }
        kiosk.destroy()
    }

    @Test
    fun insertCoinScreenFallsBackToTheSavedWallpaper() {
        installApp("org.example.poster", "Poster")
        launch { putString("wallpaper_uri", "appicon://org.example.poster").putString("wallpaper_type", "image") }
        waitUntil { iconLoaded("org.example.poster") }
    }

    @Test
    fun mqttPausedByOnboardingResumesWithTheKioskAndVolumeLockFollowsTheTime() {
        val app = TestSupport.app()
        val audio = app.getSystemService(AudioManager::class.java)!!
        // The pause is sent before launch, so the kiosk starting up must answer with SET_PAUSED
        // false.
        send("SET_PAUSED") { putExtra("paused", true) }
        val kiosk = Robolectric.buildService(KioskForegroundService::class.java).create()
        launch { putBoolean("volume_locked", true).putInt("locked_volume_level", 5) }
        assertEquals(false, broadcasts("SET_PAUSED").last().getBooleanExtra("paused", true))
        // With the volume lock on, the music stream stays at 0 while no time is left, rises to the
        // locked level 5 while time runs, and CLEAR_TIME drops it back to 0.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        send("ADD_TIME") { putExtra("minutes", 1) }
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        send("CLEAR_TIME")
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        // The launcher icon again: onboarding pauses, then the singleTask kiosk comes back without onCreate.
        scenario.moveToState(Lifecycle.State.STARTED)
        send("SET_PAUSED") { putExtra("paused", true) }
        scenario.onActivity { getInstrumentation().callActivityOnNewIntent(it, Intent(it, MainActivity::class.java)) }
        scenario.moveToState(Lifecycle.State.RESUMED)
        // Only the latest SET_PAUSED matters: the resume after onNewIntent must undo the pause
        // sent just before it.
        assertEquals(false, broadcasts("SET_PAUSED").last().getBooleanExtra("paused", true))
        kiosk.destroy()
    }

    @Test
    fun adminTabsKeepTheSelectionAndFollowTheExternalTimer() {
        TestSupport.app()
        val vm = launch()
        openAdmin("1234")
        compose.onNodeWithText("Charge").performScrollTo().performClick()
        // The toggle runs on the UI thread. With the external timer on, the Accounts tab
        // disappears and Manage ESP stays on the selected tab.
        compose.runOnIdle { vm.updateExternalTimerEnabled(true) }
        compose.onNodeWithText("Accounts").assertDoesNotExist()
        compose.onNodeWithText("Manage ESP").assertExists()

        compose.runOnIdle { vm.updateExternalTimerEnabled(false) }
        compose.onNodeWithText("Accounts").assertExists()
        // Turning the timer back off leaves the other tabs usable; Apps still opens with its Load
        // apps button.
        compose.onNodeWithText("Apps").performScrollTo().performClick()
        compose.onNodeWithText("Load apps").assertExists()
    }

    @Test
    fun uiTabPicksThePinnedAppTextColourAndMovesTheFloatingTimer() {
        TestSupport.app()
        // Enabled before OverlayService is created, because the position check later reads that
        // service's timerView.
        prefs().edit().putBoolean("floating_timer_enabled", true).commit()
        val overlay = Robolectric.buildService(OverlayService::class.java).create()
        launch()
        openAdmin("1234")
        compose.onNodeWithText("UI").performScrollTo().performClick()
        compose.onNodeWithText("Pinned app text colour").performScrollTo().performClick()
        compose.onNodeWithText("Red").performClick()
        assertEquals(Color.RED, prefs().getInt("pinned_app_text_color", 0))
        // Picking a colour stores it as an Int and closes the picker, so the Red option is gone.
        compose.onNodeWithText("Red").assertDoesNotExist()

        compose.onNodeWithText("Floating timer x").performScrollTo().performTextReplacement("40")
        compose.onNodeWithText("Floating timer y").performScrollTo().performTextReplacement("60")
        compose.onNodeWithText("Save position").performScrollTo().performClick()
        // Idling lets the saved position reach the overlay before its layout params are read.
        TestSupport.idle()
        // timerView is private, so it is read by reflection; its WindowManager params must hold
        // the typed x of 40 and y of 60.
        val timer = overlay.get().javaClass.getDeclaredField("timerView").apply { isAccessible = true }.get(overlay.get()) as View
        assertEquals(40 to 60, (timer.layoutParams as WindowManager.LayoutParams).let { it.x to it.y })
        overlay.destroy()
    }

    @Test
    fun insertCoinRequestsCoinsAndAFailedPublishClosesTheDialog() {
        TestSupport.app()
        // With a charge server and device id stored, Insert Coin publishes a request whose payload
        // is that device id and shows the waiting dialog.
        launch { putString("charge_mqtt_server", "127.0.0.1").putString("charge_mqtt_device_id", "charger1") }
        compose.onNodeWithText("Insert Coin").performClick()
        val request = broadcasts("PUBLISH_MQTT").single()
        assertEquals("coins/request" to "charger1", request.getStringExtra("topic") to request.getStringExtra("payload"))
        compose.onNodeWithText("Waiting...").assertIsDisplayed()

        // A failed publish status for coins/request closes the dialog and sends exactly one
        // STOP_COIN_LISTENING.
        send("MQTT_PUBLISH_STATUS") { putExtra("success", false); putExtra("topic", "coins/request") }
        compose.onNodeWithText("Waiting...").assertDoesNotExist()
        assertEquals(1, broadcasts("STOP_COIN_LISTENING").size)
    }

    @Test
    fun adminPasswordOpensThePanelWhoseEspButtonWaitsForActivation() {
        TestSupport.app()
        val vm = launch()
        // A wrong password only shows a toast; the panel's Exit button never appears.
        openAdmin("wrong")
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText("Exit").assertDoesNotExist()

        openAdmin("1234")
        // Every tab the flavor declares must be present.
        vm.flavorConfig.adminTabs.forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Charge").performScrollTo().performClick()
        // Manage ESP stays disabled until activation, and setting isActivated on the UI thread
        // enables the same node.
        val manage = compose.onNodeWithText("Manage ESP").performScrollTo().assertIsNotEnabled()
        compose.runOnIdle { vm.isActivated.value = true }
        manage.assertIsEnabled()
    }

    @Test
    fun espDialogListsAnnouncedDevicesAndSendsWifiToAPairedOne() {
        val app = TestSupport.app()
        // The board is bonded in the shadow adapter, so the paired-device list returns it under
        // the name set here.
        val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        val esp = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(esp).setName("ESP32 board")
        shadowOf(adapter).setBondedDevices(setOf(esp))
        // The shadow hands every caller the same socket, so this is the one the app will write to.
        val sink = shadowOf(esp.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        launch { putBoolean("is_activated", true) }
        openAdmin("1234")
        compose.onNodeWithText("Charge").performScrollTo().performClick()
        compose.onNodeWithText("Manage ESP").performScrollTo().performClick()

        // The announcement is a name, a bar and an address. It is resent on every poll because a
        // datagram sent before the dialog listens is simply lost, and polling stops once the list
        // shows the name and address joined by a dash.
        val announce = "Coin slot|10.0.0.7".toByteArray()
        DatagramSocket().use { udp ->
            waitUntil {
                udp.send(DatagramPacket(announce, announce.size, InetAddress.getLoopbackAddress(), 4210))
                compose.onAllNodesWithText("Coin slot - 10.0.0.7").fetchSemanticsNodes().isNotEmpty()
            }
        }
        // Picks the bonded board, enters SSID and password, and confirms; success is signalled
        // only by the toast.
        compose.onNodeWithText("Send WiFi via Bluetooth").performClick()
        compose.onNodeWithText("Select Device").performClick()
        compose.onNodeWithText("ESP32 board").performClick()
        compose.onNodeWithText("SSID").performTextInput("Shop")
        compose.onNodeWithText("Password").performTextInput("secret")
        compose.onNodeWithText("Confirm").performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "WiFi credentials sent successfully" }
        // The bytes written to the socket must be exactly the JSON object with SSID and PASSWORD
        // keys.
        assertEquals("""{"SSID":"Shop","PASSWORD":"secret"}""", String(sink.readNBytes(sink.available())))
    }
}
