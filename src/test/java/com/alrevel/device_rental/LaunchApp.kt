/*
 * Walks the app from the first launch to the admin colour picker under Robolectric, saving a
 * screenshot after each stage. It needs a local MQTT broker already listening, because the view
 * model must really connect before a Paho client publishes the coins. Anything Android or the
 * person would do outside the app is reproduced by the test. Settings are granted through shadows,
 * and the activity and services the system would start are built directly.
 */
package com.alrevel.device_rental

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.PowerManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowSettings

/**
 * Starts the app for a person, with Robolectric as its host and the local mosquitto broker
 * (127.0.0.1:1883) as the MQTT server; the ESP coin slot is played by a Paho client.
 *   mvn -q test -Dtest=LaunchApp      -> PNG files in target/screenshots
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land-xhdpi")
class LaunchApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launch() {
        val app = TestSupport.app()
        // Clears any saved balance so the run starts with no time left.
        TestSupport.prefs().edit().putInt("remaining_time", 0).commit()
        // The launcher icon's tap
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launch activity is taken from the launcher intent instead of being named, so the
        // test opens whatever screen a tap on the icon would.
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup()
        compose.waitForIdle()
        Screenshots.save("1-onboarding.png")

        // What the person grants in the system screens the onboarding buttons open
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        compose.onNodeWithText("Charge MQTT server").performTextInput("127.0.0.1")
        compose.onNodeWithText("Charge MQTT device id").performTextInput("kiosk-1")
        compose.onNodeWithText("Proceed").performScrollTo().performClick()

        // Android would now start MainActivity and the services it asks for
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val services = listOf(MqttService::class.java, KioskForegroundService::class.java)
            .map { Robolectric.buildService(it).create() }
        val vm = ViewModelProvider(main)[MainViewModel::class.java]
        // The coins are published only after the charge MQTT link is up, because a non-retained
        // message sent earlier would never reach the app.
        TestSupport.waitUntil { vm.isChargeMqttConnected.value }
        compose.waitForIdle()
        Screenshots.save("2-insert-coin.png")

        // The coin slot reports 5 coins
        MqttClient("tcp://127.0.0.1:1883", MqttClient.generateClientId(), MemoryPersistence()).apply {
            connect()
            // QoS 1, not retained, on the coins topic for the kiosk-1 id typed during onboarding.
            publish("coins/kiosk-1", "5".toByteArray(), 1, false)
            disconnect()
        }
        // Coins turn into time asynchronously, so the test waits for a positive timeLeft before
        // capturing the home screen.
        TestSupport.waitUntil { vm.timeLeft.intValue > 0 }
        compose.waitForIdle()
        Screenshots.save("3-home.png")

        compose.onNodeWithText("Admin").performClick()
        compose.onNodeWithText("Admin password").performTextInput("1234")
        compose.onNodeWithText("Enter").performClick()
        compose.waitForIdle()
        Screenshots.save("4-admin.png")
        compose.onNodeWithText("UI").performScrollTo().performClick()
        compose.onNodeWithText("Pinned app text colour").performScrollTo().performClick()
        compose.waitForIdle()
        Screenshots.save("5-text-colour.png")
        services.forEach { it.destroy() }
    }
}
