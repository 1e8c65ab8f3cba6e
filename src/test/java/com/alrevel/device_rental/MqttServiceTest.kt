package com.alrevel.device_rental

import androidx.lifecycle.ViewModelProvider
import com.alrevel.device_rental.TestSupport.broadcasts
import com.alrevel.device_rental.TestSupport.prefs
import com.alrevel.device_rental.TestSupport.send
import com.alrevel.device_rental.TestSupport.waitUntil
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/** MqttService's charge client against the local broker, with a plain client standing in for the ESP (J5-J8). */
@RunWith(RobolectricTestRunner::class)
class MqttServiceTest {
    /**
     * Eight characters of a random UUID. It is the service's charge device id and part of every
     * per-device topic the test listens to.
     */
    private val id = "dev-" + UUID.randomUUID().toString().take(8)
    /**
     * This client plays the ESP's side. Its id is derived from the device id, and it uses
     * in-memory persistence so nothing is written to disk.
     */
    private val esp = MqttClient("tcp://127.0.0.1:1883", "esp-$id", MemoryPersistence())
    /**
     * Paho's callback thread appends here while the test thread reads, hence a copy-on-write list.
     * Each entry is a topic paired with its payload text.
     */
    private val received = CopyOnWriteArrayList<Pair<String, String>>()
    private val services = mutableListOf<ServiceController<*>>()
    private var activity: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        TestSupport.app()
        prefs().edit().putString("charge_mqtt_server", "127.0.0.1").putString("charge_mqtt_port", "1883")
            .putString("charge_mqtt_device_id", id).commit()
        esp.connect()
        // QoS 1 subscriptions to the three topics the service publishes to in these tests. Every
        // arriving message is appended to received in arrival order.
        listOf("rates/$id", "coins/request", "test/$id").forEach { esp.subscribe(it, 1) { t, m -> received += t to m.toString() } }
    }

    @After
    fun tearDown() {
        activity?.destroy()
        services.forEach { it.destroy() }
        esp.disconnect()
        esp.close()
    }

    private fun messages(topic: String) = received.filter { it.first == topic }.map { it.second }

    /** Waits until the service's client thread has done all earlier work, by a publish queued behind it. */
    private fun settle() {
        // The publish-status count is taken before sending, so the wait passes only on the reply
        // to this publish. For example, with 1 status already seen, it waits for a 2nd.
        val sent = broadcasts("MQTT_PUBLISH_STATUS").size
        send("PUBLISH_MQTT") { putExtra("topic", "test/$id"); putExtra("payload", "settle") }
        waitUntil { broadcasts("MQTT_PUBLISH_STATUS").size > sent }
    }

    /** Connected twice over: by connect() itself and by the connect callback, which then subscribes. */
    private fun startMqtt() {
        services += Robolectric.buildService(MqttService::class.java).create()
        // It needs two connected-true broadcasts. settle then makes sure the subscribing done
        // after the callback has finished before a test publishes.
        waitUntil { broadcasts("MQTT_CONNECTION_STATUS").count { it.getBooleanExtra("connected", false) } >= 2 }
        settle()
    }

    private fun startActivity(): MainViewModel {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // ViewModelProvider on that activity returns the instance it already stores, so the test
        // drives the same view model as the screen.
        return ViewModelProvider(activity!!.get())[MainViewModel::class.java]
    }

    @Test
    fun connectsPublishesAndSendsTheRatesOncePerChange() {
        startMqtt()
        assertTrue(broadcasts("MQTT_CONNECTION_STATUS").last().getBooleanExtra("charge_connected", false))
        send("SYNC_RATES")
        send("PUBLISH_MQTT") { putExtra("topic", "test/$id"); putExtra("payload", "hello") }
        // Two publish statuses are expected: settle's publish inside startMqtt made the first, and
        // 'hello' makes the second.
        waitUntil { "hello" in messages("test/$id") && broadcasts("MQTT_PUBLISH_STATUS").size == 2 }
        broadcasts("MQTT_PUBLISH_STATUS").last().let {
            assertTrue(it.getBooleanExtra("success", false))
            assertEquals("test/$id", it.getStringExtra("topic"))
        }
        // Connecting plus one SYNC_RATES gives a single rates message, because rates that have not
        // changed are not sent again.
        assertEquals(1, messages("rates/$id").size)

        // Changing one rate makes the next sync publish again. The body is JSON with each rate
        // under its key, here rate_1 = 6.
        prefs().edit().putInt("rate_1", 6).commit()
        send("SYNC_RATES")
        waitUntil { messages("rates/$id").size == 2 }
        assertEquals(6, JSONObject(messages("rates/$id").last()).getInt("rate_1"))
    }

    @Test
    fun coinsFromTheEspAddMinutesToTheTime() {
        // The time service is built first so the minutes a coin message adds show up as TIME_TICK
        // broadcasts.
        services += Robolectric.buildService(KioskForegroundService::class.java).create()
        startMqtt()
        // The payload "5" on coins/<id> means five minutes, so the tick's time extra reaches 5 ×
        // 60 = 300 seconds.
        esp.publish("coins/$id", "5".toByteArray(), 1, false)
        waitUntil { broadcasts("TIME_TICK").last().getIntExtra("time", 0) == 300 }
    }

    @Test
    fun espTimerOffLocksTheKiosk() {
        startMqtt()
        val vm = startActivity()
        vm.updateExternalTimerEnabled(true)
        // settle lets the service finish, on its client thread, the work that enabling the
        // external timer causes, before the ESP publishes.
        settle()
        assertFalse(vm.flavorConfig.isAppLocked(vm))
        esp.publish("esp/timer", "OFF".toByteArray(), 1, false)
        waitUntil { vm.flavorConfig.isAppLocked(vm) }
        // single() requires exactly one timer status broadcast, and it must carry active = false.
        assertFalse(broadcasts("EXTERNAL_TIMER_STATUS").single().getBooleanExtra("active", true))
    }

    @Test
    fun busyCoinSlotClosesTheSessionWithTheBusyDialog() {
        startMqtt()
        val vm = startActivity()
        vm.triggerManualAddFlow()
        // Opening the add flow makes the service publish the device id on coins/request.
        waitUntil { id in messages("coins/request") }
        esp.publish("coins/status", "coinslot busy".toByteArray(), 1, false)
        waitUntil { vm.isCoinslotBusyDialogVisible.value }
        assertFalse(vm.isAddCoinDialogVisible.value)
        // The busy reply both swaps the add-coin dialog for the busy dialog and stops coin
        // listening exactly once.
        assertEquals(1, broadcasts("STOP_COIN_LISTENING").size)
    }
}
