package com.alrevel.device_rental

import android.app.Application
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.AndroidViewModel
import com.alrevel.device_rental.bluetooth.BluetoothSerialManager

// Holds the state properties for device settings, wallpapers, rates, MQTT
// connection settings, account login, Wi-Fi scanning and revenue figures,
// along with the helpers that derive the active MQTT values from the operation mode.
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Property initializers run in declaration order, so this must stay above globalConfig, which
     * reads from it during construction.
     */
    val configManager = ConfigManager(application)

    // Mode von der globalen Config lesen
    private val globalConfig = configManager.getGlobalConfigSync()
    /**
     * The config is read once, synchronously, at construction. With no stored config, the mode
     * defaults to 1 and the master IP to the literal below. Later config changes do not update
     * these values.
     */
    private val initialMode = globalConfig?.operationMode ?: 1
    private val initialMasterIp = globalConfig?.masterIp ?: "192.168.4.1"

    val deviceName = mutableStateOf("ESP8266")
    val localSsid = mutableStateOf("Device-Hotspot")
    val localPassword = mutableStateOf("YOUR_AP_PASSWORD")
    val isWifiEnabled = mutableStateOf(true)

    // Kiosk / Extra states
    val chargeMaxMinutes = mutableIntStateOf(120)
    val chargeCheckInterval = mutableIntStateOf(5)
    // Mode 2 uses the charge MQTT settings (read from config)
    var operationMode = mutableIntStateOf(initialMode)
    /**
     * Only mode 2 counts here. Modes 1, 3 and any other value give false.
     */
    val isCentralizedMode = derivedStateOf { operationMode.intValue == 2 }
    var isDualMode = derivedStateOf { operationMode.intValue == 3 } // Treat 3 as Dual
    var chargeMinPercent = mutableIntStateOf(20)
    var chargeMaxPercent = mutableIntStateOf(80)
    val masterDeviceIp = mutableStateOf(initialMasterIp) // Read from config

    // Kiosk / Security states
    var isSettingsBlocked = mutableStateOf(true)
    var isNetworkLocked = mutableStateOf(false)
    var lockedSsid = mutableStateOf("")
    var isNetworkLockdownActive = mutableStateOf(false)
    var isVolumeLocked = mutableStateOf(false)
    var lockedVolumeLevel = mutableIntStateOf(50)
    var adminPassword = mutableStateOf("1234")
    var isFloatingTimerEnabled = mutableStateOf(true)
    var isBasicIndicatorEnabled = mutableStateOf(false)
    var floatingTimerSize = mutableIntStateOf(200)
    var floatingTimerX = mutableIntStateOf(0)
    var floatingTimerY = mutableIntStateOf(0)
    var wallpaperUri = mutableStateOf("")
    var wallpaperType = mutableStateOf("image")
    var insertCoinVerticalUri = mutableStateOf("")
    var insertCoinVerticalType = mutableStateOf("image")
    var insertCoinHorizontalUri = mutableStateOf("")
    var insertCoinHorizontalType = mutableStateOf("image")

    // Home Screen Settings
    var homeWallpaperUri = mutableStateOf("")
    var homeWallpaperVerticalUri = mutableStateOf("")
    var homeWallpaperHorizontalUri = mutableStateOf("")
    var pinnedAppTextColor = mutableStateOf(Color.White)

    // Coin Settings
    var rate1 = mutableIntStateOf(1)
    var rate5 = mutableIntStateOf(5)
    var rate10 = mutableIntStateOf(10)
    var rate20 = mutableIntStateOf(20)
    var coinWaitTime = mutableIntStateOf(900)

    var centralizedMqttServer = mutableStateOf("")
    var centralizedMqttPort = mutableStateOf("1883")
    var centralizedMqttDeviceId = mutableStateOf("")

    var chargeMqttServer = mutableStateOf("")
    var chargeMqttPort = mutableStateOf("1883")
    var chargeMqttDeviceId = mutableStateOf("")

    /**
     * Mode 2 takes the charge MQTT fields, and every other mode takes the centralized ones. For
     * example, with mode 2 and chargeMqttServer set, that value is returned even if
     * centralizedMqttServer is also set.
     */
    val mqttServer = derivedStateOf {
        if (operationMode.intValue == 2) chargeMqttServer.value else centralizedMqttServer.value
    }
    /**
     * The port stays a string, matching its source fields. It is not parsed or range-checked here.
     */
    val mqttPort = derivedStateOf {
        if (operationMode.intValue == 2) chargeMqttPort.value else centralizedMqttPort.value
    }
    val mqttDeviceId = derivedStateOf {
        if (operationMode.intValue == 2) chargeMqttDeviceId.value else centralizedMqttDeviceId.value
    }

    val isConnectedCentralized = mutableStateOf(false)

    // MQTT connections
    val isPrimaryMqttConnected = mutableStateOf(false)
    val isChargeMqttConnected = mutableStateOf(false)

    // Account state
    var accountUsername = mutableStateOf("")
    var accountPassword = mutableStateOf("")
    /**
     * Login is judged only by a non-empty username. The password is never consulted.
     */
    val isAccountLoggedIn = derivedStateOf { accountUsername.value.isNotEmpty() }

    // WiFi-Scan state
    var isEspWifiDialogVisible = mutableStateOf(false)
    /**
     * A snapshot list, so scan results must be changed in place for observers to see them, not by
     * reassignment.
     */
    val nearbyWifiNetworks = mutableStateListOf<String>()
    var isScanningWifi = mutableStateOf(false)
    val bluetoothSerialManager = BluetoothSerialManager(application)
    var updateUrl = mutableStateOf("")
    var updateVersion = mutableStateOf("")
    var isCheckingUpdate = mutableStateOf(false)

    // Revenue state
    var totalRevenueOverall = mutableStateOf(0L)
    var dailyRevenue = mutableStateOf(0L)
    var weeklyRevenue = mutableStateOf(0L)
    var monthlyRevenue = mutableStateOf(0L)

    val rebootCount = mutableIntStateOf(0)
    val last502Error = mutableStateOf("Keiner")

    var isIgnoringBatteryOptimizations = mutableStateOf(false)
}
