package com.alrevel.device_rental

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * Holds the primary client (modes 1 and 3, MqttConnectCallback) and the charge client (modes 2
 * and 3, ChargeMqttCallback). Every blocking client call runs on one background thread, never on
 * the main thread or a Paho callback thread.
 */
class MqttService : Service() {
    var flavorConfig: FlavorConfig? = null
    @Volatile var operationMode = 0
    @Volatile var currentDeviceId = ""
    @Volatile var isConnecting = false
    @Volatile var isChargeConnecting = false
    @Volatile var lastMqttActivityTime = 0L
    @Volatile var lastChargeMqttActivityTime = 0L
    /** The last rates payload published; guarded by this service's monitor. */
    var lastSentRates: String? = null

    @Volatile private var client: MqttClient? = null
    @Volatile private var chargeClient: MqttClient? = null
    @Volatile private var chargeDeviceId = ""
    @Volatile private var isPaused = false
    @Volatile private var isCoinListening = false
    private val executor = Executors.newSingleThreadExecutor()
    private val mqttCallback = MqttConnectCallback(this)

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val topic = intent.getStringExtra("topic")
            when (intent.action) {
                "com.example.jds_client.PUBLISH_MQTT" -> if (topic != null) publish(topic, intent.getStringExtra("payload") ?: "")
                "com.example.jds_client.SUBSCRIBE_MQTT" -> if (topic != null) onClientThread {
                    // Routed through MqttConnectCallback whichever client holds it, so time/ and
                    // coins/status replies reach the app from the charge broker too.
                    activeClient()?.subscribe(topic, 1) { t, m -> mqttCallback.messageArrived(t, m) }
                }
                "com.example.jds_client.UNSUBSCRIBE_MQTT" -> if (topic != null) onClientThread { activeClient()?.unsubscribe(topic) }
                "com.example.jds_client.SET_PAUSED" -> isPaused = intent.getBooleanExtra("paused", false)
                "com.example.jds_client.CHECK_MQTT_STATUS" -> {
                    sendMqttConnectionStatus()
                    if (!isPaused) reconnectDropped()
                }
                "com.example.jds_client.RECONNECT_MQTT" -> connect()
                "com.example.jds_client.SYNC_RATES" -> sendRatesPayload()
                "com.example.jds_client.EXTERNAL_TIMER_CONFIG_CHANGED" -> updateSubscriptions()
                "com.example.jds_client.START_COIN_LISTENING" -> {
                    isCoinListening = true
                    updateSubscriptions()
                }
                "com.example.jds_client.STOP_COIN_LISTENING" -> {
                    isCoinListening = false
                    updateSubscriptions()
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        flavorConfig = FlavorConfig.get(this)
        flavorConfig?.mqttHandler?.onStart(this)
        val filter = IntentFilter().apply {
            listOf(
                "PUBLISH_MQTT", "SUBSCRIBE_MQTT", "UNSUBSCRIBE_MQTT", "SET_PAUSED", "CHECK_MQTT_STATUS",
                "RECONNECT_MQTT", "SYNC_RATES", "EXTERNAL_TIMER_CONFIG_CHANGED",
                "START_COIN_LISTENING", "STOP_COIN_LISTENING"
            ).forEach { addAction("com.example.jds_client.$it") }
        }
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        connect()
    }

    /**
     * The "server"/"port"/"deviceId" extras come from settings that the caller has already
     * stored, so they only ask for a reconnect with the stored values.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.hasExtra("server") == true) connect()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        unregisterReceiver(receiver)
        flavorConfig?.mqttHandler?.onStop(this)
        executor.execute { disconnectAll() }
        executor.shutdown()
        super.onDestroy()
    }

    fun sendMqttConnectionStatus() {
        val primary = client?.isConnected == true
        val charge = chargeClient?.isConnected == true
        sendBroadcast(Intent("com.example.jds_client.MQTT_CONNECTION_STATUS").apply {
            putExtra("connected", primary || charge)
            putExtra("primary_connected", primary)
            putExtra("charge_connected", charge)
            setPackage(packageName)
        })
    }

    fun updateSubscriptions() = onClientThread {
        val handler = flavorConfig?.mqttHandler
        client?.takeIf { it.isConnected }?.let { handler?.updateSubscriptions(it, this, currentDeviceId, isCoinListening) }
        chargeClient?.takeIf { it.isConnected }?.let { handler?.updateSubscriptions(it, this, chargeDeviceId, isCoinListening) }
        // The coin slot answers on coins/status while a coin session listens.
        activeClient()?.let {
            if (isCoinListening) it.subscribe("coins/status", 1) { t, m -> mqttCallback.messageArrived(t, m) }
            else it.unsubscribe("coins/status")
        }
    }

    /**
     * Publishes {"rate_1","rate_5","rate_10","rate_20","coin_wait_time"} to rates/<deviceId>,
     * unless the same payload was the last one sent.
     */
    fun sendRatesPayload() = onClientThread {
        val prefs = SecurePreferences.get(this)
        val payload = JSONObject()
            .put("rate_1", prefs.getInt("rate_1", 5))
            .put("rate_5", prefs.getInt("rate_5", 30))
            .put("rate_10", prefs.getInt("rate_10", 70))
            .put("rate_20", prefs.getInt("rate_20", 180))
            .put("coin_wait_time", prefs.getInt("coin_wait_time", 15))
            .toString()
        synchronized(this) {
            if (payload == lastSentRates) return@onClientThread
        }
        val target = activeClient() ?: return@onClientThread
        val deviceId = if (target === client) currentDeviceId else chargeDeviceId
        target.publish("rates/$deviceId", payload.toByteArray(), 1, false)
        synchronized(this) { lastSentRates = payload }
        Log.d("MQTT", "Rates sent to rates/$deviceId: $payload")
    }

    private fun publish(topic: String, payload: String) = executor.execute {
        val success = try {
            val target = activeClient() ?: throw IllegalStateException("No MQTT client connected")
            target.publish(topic, payload.toByteArray(), 1, false)
            true
        } catch (e: Exception) {
            Log.e("MQTT", "Publish to $topic failed: ${e.message}")
            false
        }
        sendBroadcast(Intent("com.example.jds_client.MQTT_PUBLISH_STATUS").apply {
            putExtra("success", success)
            putExtra("topic", topic)
            setPackage(packageName)
        })
    }

    /** Primary client when connected, else the charge client. */
    private fun activeClient(): MqttClient? =
        client?.takeIf { it.isConnected } ?: chargeClient?.takeIf { it.isConnected }

    private fun onClientThread(block: () -> Unit) {
        if (executor.isShutdown) return
        executor.execute {
            try {
                block()
            } catch (e: Exception) {
                Log.e("MQTT", "MQTT operation failed: ${e.message}")
            }
        }
    }

    /**
     * Drops both clients and connects the ones the mode needs, from the stored settings. Each
     * profile falls back to the shared mqtt_* keys, as MainViewModel reads them.
     */
    private fun connect() = onClientThread {
        disconnectAll()
        synchronized(this) { lastSentRates = null }
        val prefs = SecurePreferences.get(this)
        val mode = flavorConfig?.forceMode ?: ConfigManager(this).getGlobalConfigSync()?.operationMode ?: 1
        operationMode = mode
        val primaryId = setting(prefs, "centralized_mqtt_device_id", "mqtt_device_id", "")
        chargeDeviceId = setting(prefs, "charge_mqtt_device_id", "mqtt_device_id", "")
        currentDeviceId = if (mode == 2) chargeDeviceId else primaryId

        if (mode == 1 || mode == 3) {
            client = newClient(
                setting(prefs, "centralized_mqtt_server", "mqtt_server", ""),
                setting(prefs, "centralized_mqtt_port", "mqtt_port", "1883"),
                mqttCallback
            )
            client?.let { connectClient(it, charge = false) }
        }
        if (mode == 2 || mode == 3) {
            chargeClient = newClient(
                setting(prefs, "charge_mqtt_server", "mqtt_server", ""),
                setting(prefs, "charge_mqtt_port", "mqtt_port", "1883"),
                ChargeMqttCallback(this)
            )
            chargeClient?.let {
                connectClient(it, charge = true)
                // The charge callback does not send the rates itself.
                if (it.isConnected) sendRatesPayload()
            }
        }
        sendMqttConnectionStatus()
    }

    private fun reconnectDropped() = onClientThread {
        client?.let { if (!it.isConnected) connectClient(it, charge = false) }
        chargeClient?.let { if (!it.isConnected) connectClient(it, charge = true) }
    }

    private fun setting(prefs: SharedPreferences, key: String, fallbackKey: String, default: String): String =
        (prefs.getString(key, null) ?: prefs.getString(fallbackKey, default) ?: default).trim()

    private fun newClient(server: String, port: String, callback: MqttCallbackExtended): MqttClient? {
        if (server.isBlank()) return null
        return try {
            MqttClient("tcp://$server:$port", MqttClient.generateClientId(), MemoryPersistence()).apply {
                setCallback(callback)
                timeToWait = 10_000L
            }
        } catch (e: Exception) {
            Log.e("MQTT", "Invalid MQTT address $server:$port: ${e.message}")
            null
        }
    }

    /**
     * A failed connect leaves the client in place, so CHECK_MQTT_STATUS can try it again; after a
     * successful one, Paho reconnects by itself.
     */
    private fun connectClient(target: MqttClient, charge: Boolean) {
        if (charge) isChargeConnecting = true else isConnecting = true
        try {
            target.connect(MqttConnectOptions().apply {
                isAutomaticReconnect = true
                isCleanSession = true
                connectionTimeout = 10
                keepAliveInterval = 30
            })
        } catch (e: Exception) {
            Log.e("MQTT", "Connect to ${target.serverURI} failed: ${e.message}")
            if (charge) isChargeConnecting = false else isConnecting = false
            sendMqttConnectionStatus()
        }
    }

    private fun disconnectAll() {
        listOfNotNull(client, chargeClient).forEach {
            try {
                if (it.isConnected) it.disconnectForcibly(0, 1000)
                it.close(true)
            } catch (e: Exception) {
                Log.e("MQTT", "Closing ${it.serverURI} failed: ${e.message}")
            }
        }
        client = null
        chargeClient = null
    }
}
