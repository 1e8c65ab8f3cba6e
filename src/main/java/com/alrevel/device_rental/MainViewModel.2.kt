package com.alrevel.device_rental

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.BatteryManager
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import com.alrevel.device_rental.bluetooth.BluetoothSerialManager

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = SecurePreferences.get(application)
    private val flavorConfig = FlavorConfig.get(application)

    // Centralized State & Remaining Time
    var timeLeft by mutableIntStateOf(prefs.getInt("remaining_time", 30))
    var isActivated by mutableStateOf(prefs.getBoolean("is_activated", false))

    var activatedLicense by mutableStateOf(prefs.getString("activated_license", "") ?: "")
    var isAdminMode by mutableStateOf(false)
    var isMqttConnected by mutableStateOf(false)
    /**
     * Starts as true and is replaced in init by the plugged value from the sticky battery intent.
     */
    var isPowerConnected by mutableStateOf(true)
    var isInsertCoinActive by mutableStateOf(prefs.getBoolean("is_insert_coin_active", false))
    var isDeviceOwner by mutableStateOf(false)
    var isExternalTimerEnabled by mutableStateOf(prefs.getBoolean("external_timer_enabled", false))
    /**
     * Unlike the other flags, this one defaults to true when nothing has been stored.
     */
    var isExternalTimerActive by mutableStateOf(prefs.getBoolean("external_timer_active", true))

    // Dialog Visibility States
    var isSettingsBlockedDialogVisible by mutableStateOf(false); var isAddCoinDialogVisible by mutableStateOf(false)
    var isCoinslotBusyDialogVisible by mutableStateOf(false);
    var isAccountDialogVisible by mutableStateOf(false)
    var isAppDialogVisible by mutableStateOf(false); var isChangePasswordDialogVisible by mutableStateOf(false)
    var isWaitTimeDialogVisible by mutableStateOf(false); var isRatesDialogVisible by mutableStateOf(false)
    var isActivationDialogVisible by mutableStateOf(false); var isMqttDialogVisible by mutableStateOf(false)
    var isChargeProtectionDialogVisible by mutableStateOf(false); var isDeepFreezeDialogVisible by mutableStateOf(false)
    var isUpdateDialogVisible by mutableStateOf(false); var isColorPickerDialogVisible by mutableStateOf(false)
    var isRebootConfirmationVisible by mutableStateOf(false); var isCategoryDialogVisible by mutableStateOf(false)
    var isRecoveryDialogVisible by mutableStateOf(false)

    // Update
    var downloadProgress by mutableFloatStateOf(0f)
    var isDownloading by mutableStateOf(false)
    private var downloadId by mutableStateOf(-1L)
    /**
     * Starts at the time the ViewModel is constructed, not at the last stored interaction.
     */
    var lastInteractionTime by mutableStateOf(System.currentTimeMillis())

    // Categories
    private val initialCategories = listOf("Games", "Entertainment", "Social", "Productivity", "Utilities")
    var appCategories by mutableStateOf<List<String>>(emptyList())
    val appCategoryMapping = mutableStateMapOf<String, String>()

    // Coin Logic
    var addCoinTimer by mutableIntStateOf(15); var isCountdownStarted by mutableStateOf(false); var isRequestingCoins by mutableStateOf(false)
    var pendingMinutes by mutableIntStateOf(0); var pendingCoins by mutableIntStateOf(0)
    var isLoggingIn by mutableStateOf(false); var loginUsername by mutableStateOf("")
    var loginPassword by mutableStateOf("")

    // App Management
    var pinnedApps by mutableStateOf<List<AppInfo>>(emptyList())
    var installedApps by mutableStateOf<List<AppInfo>>(emptyList())
    var deepFreezeApps by mutableStateOf<List<AppInfo>>(emptyList())

    var isDeepFreezeEnabled by mutableStateOf(prefs.getBoolean("deep_freeze_enabled", false))
    var isAutoRedirectEnabled by mutableStateOf(prefs.getBoolean("auto_redirect_enabled", false))


    // Operation Mode
    var operationMode by mutableIntStateOf(
        FlavorConfig.get(application).forceMode ?:
        prefs.getInt("operation_mode", if (prefs.getBoolean("basic_mode", false)) 0 else 1)
    )
    /**
     * operationMode comes from FlavorConfig's forceMode when that is non-null, ignoring the stored
     * value. Otherwise "operation_mode" is used, and the older "basic_mode" flag only sets the
     * default when "operation_mode" was never saved: true gives 0, false gives 1. Mode 0 is basic
     * and 2 is dual; 1 is neither.
     */
    val isBasicMode by derivedStateOf { operationMode == 0 }
    val isDualMode by derivedStateOf { operationMode == 2 }

    // Charge Protection
    var chargeMinPercent by mutableIntStateOf(prefs.getInt("charge_min_percent", 20)); var chargeMaxPercent by mutableIntStateOf(prefs.getInt("charge_max_percent", 80))

    // Security
    var isSettingsBlocked by mutableStateOf(prefs.getBoolean("settings_blocked", false)); var isNetworkLocked by mutableStateOf(prefs.getBoolean("network_locked", false))
    var lockedSsid by mutableStateOf(prefs.getString("locked_ssid", "") ?: "")

    // Network Lockdown
    var isNetworkLockdownActive by mutableStateOf(prefs.getBoolean("network_lockdown_active", false))

    // Volume Control
    var isVolumeLocked by mutableStateOf(prefs.getBoolean("volume_locked", false))
    var lockedVolumeLevel by mutableIntStateOf(prefs.getInt("locked_volume_level", 7))

    var adminPassword by mutableStateOf(prefs.getString("admin_password", "1234") ?: "1234")

    // UI Customization States
    var isFloatingTimerEnabled by mutableStateOf(prefs.getBoolean("floating_timer_enabled", false))
    var isBasicIndicatorEnabled by mutableStateOf(prefs.getBoolean("basic_indicator_enabled", false))
    var floatingTimerSize by mutableIntStateOf(prefs.getInt("floating_timer_size", 30))
    /**
     * -1 is the value for each axis when no position has been stored.
     */
    var floatingTimerX by mutableIntStateOf(prefs.getInt("floating_timer_x", -1)); var floatingTimerY by mutableIntStateOf(prefs.getInt("floating_timer_y", -1))

    // Storage Layout Persistence
    var wallpaperUri by mutableStateOf(prefs.getString("wallpaper_uri", "") ?: "")
    var wallpaperType by mutableStateOf(prefs.getString("wallpaper_type", "image") ?: "image")

    var insertCoinVerticalUri by mutableStateOf(prefs.getString("insert_coin_vertical_uri", "") ?: "")
    var insertCoinVerticalType by mutableStateOf(prefs.getString("insert_coin_vertical_type", "image") ?: "image")
    var insertCoinHorizontalUri by mutableStateOf(prefs.getString("insert_coin_horizontal_uri", "") ?: "")
    var insertCoinHorizontalType by mutableStateOf(prefs.getString("insert_coin_horizontal_type", "image") ?: "image")

    var homeWallpaperUri by mutableStateOf(prefs.getString("home_wallpaper_uri", "") ?: "")
    var homeWallpaperVerticalUri by mutableStateOf(prefs.getString("home_wallpaper_vertical_uri", "") ?: "")
    var homeWallpaperHorizontalUri by mutableStateOf(prefs.getString("home_wallpaper_horizontal_uri", "") ?: "")

    /**
     * The colour is stored as a packed ARGB Int and wrapped in a Compose Color. It defaults to
     * opaque black.
     */
    var pinnedAppTextColor by mutableStateOf(androidx.compose.ui.graphics.Color(prefs.getInt("pinned_app_text_color", android.graphics.Color.BLACK)))

    // Rates
    var rate1 by mutableIntStateOf(prefs.getInt("rate_1", 5)); var rate5 by mutableIntStateOf(prefs.getInt("rate_5", 30)); var rate10 by mutableIntStateOf(prefs.getInt("rate_10", 70)); var rate20 by mutableIntStateOf(prefs.getInt("rate_20", 180))
    var coinWaitTime by mutableIntStateOf(prefs.getInt("coin_wait_time", 15))

    // MQTT
    var centralizedMqttServer by mutableStateOf(prefs.getString("centralized_mqtt_server", prefs.getString("mqtt_server", "") ?: "") ?: "")
    var centralizedMqttPort by mutableStateOf(prefs.getString("centralized_mqtt_port", prefs.getString("mqtt_port", "1883") ?: "1883") ?: "1883")
    var centralizedMqttDeviceId by mutableStateOf(prefs.getString("centralized_mqtt_device_id", prefs.getString("mqtt_device_id", "") ?: "") ?: "")

    /**
     * Like the centralized keys, each charge key falls back to the shared "mqtt_server",
     * "mqtt_port" and "mqtt_device_id" values. Both sets therefore start out identical until one
     * is saved under its own key. The port falls back to "1883" when neither key exists.
     */
    var chargeMqttServer by mutableStateOf(prefs.getString("charge_mqtt_server", prefs.getString("mqtt_server", "") ?: "") ?: "")
    var chargeMqttPort by mutableStateOf(prefs.getString("charge_mqtt_port", prefs.getString("mqtt_port", "1883") ?: "1883") ?: "1883")
    var chargeMqttDeviceId by mutableStateOf(prefs.getString("charge_mqtt_device_id", prefs.getString("mqtt_device_id", "") ?: "") ?: "")

    /**
     * The active broker settings follow the mode: dual mode uses the charge set, and every other
     * mode uses the centralized set. These values recompute whenever operationMode or either set
     * of fields changes.
     */
    private val mqttServer by derivedStateOf { if (isDualMode) chargeMqttServer else centralizedMqttServer }
    private val mqttPort by derivedStateOf { if (isDualMode) chargeMqttPort else centralizedMqttPort }
    private val mqttDeviceId by derivedStateOf { if (isDualMode) chargeMqttDeviceId else centralizedMqttDeviceId }

    var isPrimaryMqttConnected by mutableStateOf(false)
    var isChargeMqttConnected by mutableStateOf(false)

    // Account Settings
    var accountUsername by mutableStateOf(prefs.getString("account_username", "") ?: "")
    var accountPassword by mutableStateOf(prefs.getString("account_password", "") ?: "")

    /**
     * Both fields must hold non-whitespace text. A blank or whitespace-only username or password
     * counts as logged out.
     */
    val isAccountLoggedIn by derivedStateOf { accountUsername.isNotBlank() && accountPassword.isNotBlank() }

    var isEspWifiDialogVisible by mutableStateOf(false)
    val nearbyWifiNetworks = mutableStateListOf<String>()
    var isScanningWifi by mutableStateOf(false)

    private val bluetoothSerialManager = BluetoothSerialManager(getApplication())

    // Dashboard & Wallet
    val totalRevenueOverall = mutableStateOf(prefs.getLong("total_revenue_overall", 0L))
    var isIgnoringBatteryOptimizations by mutableStateOf(false)
    var dailyRevenue by mutableStateOf(0L)
    var weeklyRevenue by mutableStateOf(0L)
    var monthlyRevenue by mutableStateOf(0L)

    // Update Check
    var updateUrl by mutableStateOf("")
    var updateVersion by mutableStateOf("")
    var isCheckingUpdate by mutableStateOf(false)
    var isApkFound by mutableStateOf(false)
    var updateStatusMessage by mutableStateOf("")

    /**
     * Every Wi-Fi availability, loss or capability change reruns the lockdown check. A single
     * network can trigger it several times in a row.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) { checkNetworkLockdown() }
        override fun onLost(network: Network) { checkNetworkLockdown() }
        override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
            checkNetworkLockdown()
        }
    }

    init {
        loadCategoryData()
        scheduleLicenseCheck()
        scheduleWatchdog()
        loadPinnedApps()
        loadDeepFreezeApps()
        startConnectionWatchdog()
        calculateRevenueStats()
        checkBatteryOptimizations()

        // Initial Charging Status Check
        val batteryStatus: Intent? = application.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Passing a null receiver only returns the last sticky ACTION_BATTERY_CHANGED intent and
        // registers nothing. A null intent or a missing extra both give -1, which counts as not
        // plugged in.
        val statusPlugged = batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
        // EXTRA_PLUGGED is 0 on battery, so any positive value means some power source is
        // attached.
        isPowerConnected = statusPlugged > 0 // 1 for AC, 2 for USB, 4 for Wireless

        android.util.Log.d("MainViewModel", "Initial Power Status: $isPowerConnected (plugged=$statusPlugged)")

        val connectivityManager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only networks with Wi-Fi transport reach the callback, so cellular or Ethernet changes
        // never run checkNetworkLockdown.
        val networkRequest = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
    }
}
