/*
 * Holds the state and actions of a coin-operated rental device as Compose snapshot state, most of
 * it loaded from and saved to SharedPreferences, and answers events with broadcasts limited to
 * this app's own package. Services report time ticks, coins, power changes, MQTT publish results
 * and account time through the on… callbacks; the view model updates its state and replies with
 * PUBLISH_MQTT, START/STOP_COIN_LISTENING, ADD_TIME or CLEAR_TIME broadcasts instead of calling
 * those services directly. operationMode steers many branches: 0 ties insert-coin and deep freeze
 * to power, 2 selects the charge MQTT profile, and 3 lets external timer ticks through. Setters
 * for power, mode, admin, device owner, deep freeze and time each re-run checkDeepFreezeTimer. The
 * init block loads saved data, schedules WorkManager jobs and registers a Wi-Fi network callback,
 * which onCleared unregisters.
 */
package com.alrevel.device_rental

import android.Manifest
import android.app.Application
import android.app.DownloadManager
import android.app.WallpaperManager
import android.app.admin.DevicePolicyManager
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.alrevel.device_rental.bluetooth.BluetoothSerialManager
import com.alrevel.device_rental.network.RetrofitClient
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Every observable field is Compose snapshot state, so a composable that reads one recomposes when
 * it changes. Each field is a state holder read and written through value or intValue, and starts
 * from the value saved in SharedPreferences under a fixed key, so the values survive a restart.
 */
// Holds the observable UI state for dialogs, downloads, coin handling, login and app lists,
// the idle timer reset, and the derived basic and dual mode states.
// Holds the state properties for device settings, wallpapers, rates, MQTT
// connection settings, account login, Wi-Fi scanning and revenue figures,
// along with the helpers that derive the active MQTT values from the operation mode.
// Handles the deep-freeze timer, revenue bookkeeping, recovery-ID checks,
// download progress tracking and local APK installs.
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Every persisted key below is read from and written to this one instance. Kotlin runs
     * property initializers in declaration order, so it must stay above every field whose default
     * reads it.
     */
    val prefs: SharedPreferences = SecurePreferences.get(application)
    /**
     * Supplies forceMode, addCoinCountdown, updateUrl, apkFileName and the optional
     * accountManager, all of which change behaviour further down.
     */
    val flavorConfig: FlavorConfig = FlavorConfig.get(application)

    /**
     * getGlobalConfigSync is called during construction, so its result is only read once per view
     * model.
     */
    val configManager = ConfigManager(application)

    // Mode von der globalen Config lesen
    private val globalConfig = configManager.getGlobalConfigSync()
    /**
     * A missing global config falls back to mode 1 and the fixed default IP; a non-null flavor
     * forceMode still overrides the mode when operationMode is built.
     */
    private val initialMode = globalConfig?.operationMode ?: 1
    private val initialMasterIp = globalConfig?.masterIp ?: "192.168.4.1"

    // Centralized State & Remaining Time
    var timeLeft: MutableIntState = mutableIntStateOf(prefs.getInt("remaining_time", 30))
    /**
     * Holds the single add-coin countdown; startAddCoinCountdown cancels any previous job before
     * it launches a new one.
     */
    private var countdownJob: Job? = null

    /**
     * Only onLicenseDeactivated writes this here, and it changes the in-memory value without
     * touching the stored key.
     */
    var isActivated = mutableStateOf(prefs.getBoolean("is_activated", false))
    var activatedLicense = mutableStateOf(prefs.getString("activated_license", "") ?: "")
    var isAdminMode = mutableStateOf(false)
    var isMqttConnected = mutableStateOf(false)
    /**
     * Starts as true but init replaces it with the plugged state from the sticky battery intent,
     * and onPowerStatusChanged keeps it current.
     */
    var isPowerConnected = mutableStateOf(true)
    /**
     * Persisted so it survives a restart; coins clear it in modes 2 and 3, and in mode 0 power
     * changes set it off when plugged in and on when unplugged.
     */
    var isInsertCoinActive = mutableStateOf(prefs.getBoolean("is_insert_coin_active", false))
    var isDeviceOwner = mutableStateOf(false)
    var isExternalTimerEnabled = mutableStateOf(prefs.getBoolean("external_timer_enabled", false))
    /**
     * Defaults to true; syncVolume mutes when the external timer is enabled but this flag is
     * false.
     */
    var isExternalTimerActive = mutableStateOf(prefs.getBoolean("external_timer_active", true))
    /**
     * Runs the five-second MQTT status loop started from init.
     */
    private var connectionWatchdogJob: Job? = null

    // Dialog Visibility States
    var isSettingsBlockedDialogVisible = mutableStateOf(false)
    /**
     * These dialog flags are not persisted and start false on each construction.
     * isAddCoinDialogVisible also gates coin handling: onCoinInserted, the countdown loop and the
     * one-second wait after a coins/request publish all check it.
     */
    var isAddCoinDialogVisible = mutableStateOf(false)
    var isCoinslotBusyDialogVisible = mutableStateOf(false)
    var isAccountDialogVisible = mutableStateOf(false)
    var isAppDialogVisible = mutableStateOf(false)
    var isChangePasswordDialogVisible = mutableStateOf(false)
    var isWaitTimeDialogVisible = mutableStateOf(false)
    var isRatesDialogVisible = mutableStateOf(false)
    var isActivationDialogVisible = mutableStateOf(false)
    var isMqttDialogVisible = mutableStateOf(false)
    var isChargeProtectionDialogVisible = mutableStateOf(false)
    var isDeepFreezeDialogVisible = mutableStateOf(false)
    var isUpdateDialogVisible = mutableStateOf(false)
    var isColorPickerDialogVisible = mutableStateOf(false)
    var isRebootConfirmationVisible = mutableStateOf(false)
    var isCategoryDialogVisible = mutableStateOf(false)
    var isRecoveryDialogVisible = mutableStateOf(false)

    // Update
    var downloadProgress: MutableFloatState = mutableFloatStateOf(0f)
    var isDownloading = mutableStateOf(false)
    /**
     * -1 means no download is being tracked, matching the value startUpdate checks before it
     * starts polling.
     */
    var downloadId = mutableStateOf(-1L)
    /**
     * Refreshed by resetIdleTimer, which onTimeTick also calls when the remaining time drops to
     * zero.
     */
    var lastInteractionTime = mutableStateOf(System.currentTimeMillis())

    // Categories
    private val initialCategories = listOf("Games", "Entertainment", "Social", "Productivity", "Utilities")
    var appCategories: MutableState<List<String>> = mutableStateOf(emptyList())
    /**
     * Maps package name to category name; an empty string marks an app whose category was removed,
     * and both the installed and pinned lists copy the value into AppInfo.
     */
    var appCategoryMapping: SnapshotStateMap<String, String> = mutableStateMapOf<String, String>()

    // Insert Coin State
    var addCoinTimer = mutableIntStateOf(flavorConfig.addCoinCountdown)
    /**
     * True while the add-coin countdown is running; it makes onCoinStatusReceived ignore late
     * status replies.
     */
    var isCountdownStarted = mutableStateOf(false)
    var isRequestingCoins = mutableStateOf(false) // Request sent, waiting for server validation
    /**
     * Minutes earned by the coins collected so far in the open add-coin session, recomputed from
     * pendingCoins after every coin.
     */
    var pendingMinutes = mutableIntStateOf(0)
    var pendingCoins = mutableIntStateOf(0)

    // License State
    var isLoggingIn = mutableStateOf(false)
    /**
     * Holds the credentials of a pending login; onAccountTimeReceived copies them into the account
     * fields only when the server grants time.
     */
    var loginUsername = mutableStateOf("")
    var loginPassword = mutableStateOf("")

    // App Management State
    var pinnedApps = mutableStateOf(emptyList<AppInfo>())
    var installedApps = mutableStateOf(emptyList<AppInfo>())
    var deepFreezeApps = mutableStateOf(emptyList<AppInfo>())
    var isDeepFreezeEnabled = mutableStateOf(prefs.getBoolean("deep_freeze_enabled", false))
    var isAutoRedirectEnabled = mutableStateOf(prefs.getBoolean("auto_redirect_enabled", false))

    val deviceName = mutableStateOf("ESP8266")
    val localSsid = mutableStateOf("Device-Hotspot")
    val localPassword = mutableStateOf("YOUR_AP_PASSWORD")
    val isWifiEnabled = mutableStateOf(true)

    // Kiosk / Extra states
    val chargeMaxMinutes = mutableIntStateOf(120)
    val chargeCheckInterval = mutableIntStateOf(5)

    // Operation Mode
    /**
     * operationMode comes from FlavorConfig's forceMode when that is non-null, ignoring the stored
     * value. Otherwise "operation_mode" is used, and the older "basic_mode" flag only sets the
     * default when "operation_mode" was never saved: true gives 0, false gives 1.
     */
    var operationMode = mutableIntStateOf(flavorConfig.forceMode ?: initialMode)

    // Operation mode 0 is basic mode, 3 is dual mode
    var isBasicMode: State<Boolean> = derivedStateOf { operationMode.intValue == 0 }
    /**
     * Mode 3 is also the only mode in which onTimeTick accepts ticks while the external timer is
     * enabled.
     */
    val isDualMode = derivedStateOf { operationMode.intValue == 3 }
    /**
     * Tests for mode 2, the same value that makes mqttServer and its siblings pick the charge
     * profile.
     */
    val isCentralizedMode = derivedStateOf { operationMode.intValue == 2 }
    /**
     * Taken once from the global config at construction and not saved by this class.
     */
    val masterDeviceIp = mutableStateOf(initialMasterIp) // Read from config

    // Charge Protection
    /**
     * Defaults give a 20 to 80 percent window, with min below max.
     */
    var chargeMinPercent = mutableIntStateOf(prefs.getInt("charge_min_percent", 20))
    var chargeMaxPercent = mutableIntStateOf(prefs.getInt("charge_max_percent", 80))

    // Kiosk / Security states
    var isSettingsBlocked = mutableStateOf(prefs.getBoolean("settings_blocked", false))
    var isNetworkLocked = mutableStateOf(prefs.getBoolean("network_locked", false))
    /**
     * Stored without quotes, because every SSID read in this class strips the quote characters
     * before it is compared with this value.
     */
    var lockedSsid = mutableStateOf(prefs.getString("locked_ssid", "") ?: "")

    // Network Lockdown
    var isNetworkLockdownActive = mutableStateOf(prefs.getBoolean("network_lockdown_active", false))

    // Volume Control
    var isVolumeLocked = mutableStateOf(prefs.getBoolean("volume_locked", false))
    /**
     * The level syncVolume applies to every managed stream while the volume lock is on and no mute
     * condition holds.
     */
    var lockedVolumeLevel = mutableIntStateOf(prefs.getInt("locked_volume_level", 7))

    /**
     * The fallback is used both when the key is missing and when the stored value is null.
     */
    var adminPassword = mutableStateOf(prefs.getString("admin_password", "1234") ?: "1234")

    // UI Customization States
    var isFloatingTimerEnabled = mutableStateOf(prefs.getBoolean("floating_timer_enabled", false))
    var isBasicIndicatorEnabled = mutableStateOf(prefs.getBoolean("basic_indicator_enabled", false))
    var floatingTimerSize = mutableIntStateOf(prefs.getInt("floating_timer_size", 30))
    /**
     * A saved value of -1 in either coordinate means no position has been stored yet.
     */
    var floatingTimerX = mutableIntStateOf(prefs.getInt("floating_timer_x", -1))
    var floatingTimerY = mutableIntStateOf(prefs.getInt("floating_timer_y", -1))

    // Storage Layout Persistence
    var wallpaperUri = mutableStateOf(prefs.getString("wallpaper_uri", "") ?: "")
    var wallpaperType = mutableStateOf(prefs.getString("wallpaper_type", "image") ?: "image")
    var insertCoinVerticalUri = mutableStateOf(prefs.getString("insert_coin_vertical_uri", "") ?: "")
    var insertCoinVerticalType = mutableStateOf(prefs.getString("insert_coin_vertical_type", "image") ?: "image")
    var insertCoinHorizontalUri = mutableStateOf(prefs.getString("insert_coin_horizontal_uri", "") ?: "")
    var insertCoinHorizontalType = mutableStateOf(prefs.getString("insert_coin_horizontal_type", "image") ?: "image")

    // Home Screen Settings
    var homeWallpaperUri = mutableStateOf(prefs.getString("home_wallpaper_uri", "") ?: "")
    var homeWallpaperVerticalUri = mutableStateOf(prefs.getString("home_wallpaper_vertical_uri", "") ?: "")
    var homeWallpaperHorizontalUri = mutableStateOf(prefs.getString("home_wallpaper_horizontal_uri", "") ?: "")

    /**
     * Saved as an ARGB int through toArgb and rebuilt with the Color(Int) constructor; the default
     * is opaque black.
     */
    var pinnedAppTextColor = mutableStateOf(Color(prefs.getInt("pinned_app_text_color", android.graphics.Color.BLACK)))

    // Coin Settings
    var rate1 = mutableIntStateOf(prefs.getInt("rate_1", 5))
    /**
     * Each rate is the number of minutes granted for every full group of that many coins;
     * onCoinInserted fills the largest groups first, 20, then 10, 5 and single coins.
     */
    var rate5 = mutableIntStateOf(prefs.getInt("rate_5", 30))
    var rate10 = mutableIntStateOf(prefs.getInt("rate_10", 70))
    var rate20 = mutableIntStateOf(prefs.getInt("rate_20", 180))
    /**
     * Seconds the add-coin countdown restarts at; every inserted coin resets the timer to this
     * value.
     */
    var coinWaitTime = mutableIntStateOf(prefs.getInt("coin_wait_time", 15))

    // MQTT
    var centralizedMqttServer = mutableStateOf(prefs.getString("centralized_mqtt_server", prefs.getString("mqtt_server", "") ?: "") ?: "")
    /**
     * Each profile field first reads its own key, then the generic mqtt_* key, then a literal
     * default, so an unset profile starts from whatever generic values exist; 1883 is the standard
     * MQTT port.
     */
    var centralizedMqttPort = mutableStateOf(prefs.getString("centralized_mqtt_port", prefs.getString("mqtt_port", "1883") ?: "1883") ?: "1883")
    var centralizedMqttDeviceId = mutableStateOf(prefs.getString("centralized_mqtt_device_id", prefs.getString("mqtt_device_id", "") ?: "") ?: "")

    /**
     * The charge profile uses the same fallback chain, so both profiles begin with identical
     * values until one of them is saved.
     */
    var chargeMqttServer = mutableStateOf(prefs.getString("charge_mqtt_server", prefs.getString("mqtt_server", "") ?: "") ?: "")
    var chargeMqttPort = mutableStateOf(prefs.getString("charge_mqtt_port", prefs.getString("mqtt_port", "1883") ?: "1883") ?: "1883")
    var chargeMqttDeviceId = mutableStateOf(prefs.getString("charge_mqtt_device_id", prefs.getString("mqtt_device_id", "") ?: "") ?: "")

    // MQTT connection settings for the current operation mode
    val mqttServer = derivedStateOf {
        // Mode 2 selects the charge profile and every other mode selects the centralized one;
        // mqttPort and mqttDeviceId follow the same rule, so all three always come from one
        // profile.
        if (operationMode.intValue == 2) chargeMqttServer.value else centralizedMqttServer.value
    }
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

    // Account Settings
    var accountUsername = mutableStateOf(prefs.getString("account_username", "") ?: "")
    var accountPassword = mutableStateOf(prefs.getString("account_password", "") ?: "")

    /**
     * Both fields must be non-blank; autoLogout blanks both, so this turns false after a logout.
     */
    val isAccountLoggedIn = derivedStateOf { accountUsername.value.isNotBlank() && accountPassword.value.isNotBlank() }

    // WiFi-Scan state
    var isEspWifiDialogVisible = mutableStateOf(false)
    /**
     * Emptied when a scan starts; the list is handed to the scanWifiNetworks overload that takes a
     * WifiManager.
     */
    val nearbyWifiNetworks = mutableStateListOf<String>()
    var isScanningWifi = mutableStateOf(false)

    /**
     * Each credential send connects, sends one JSON line and closes this manager again.
     */
    val bluetoothSerialManager = BluetoothSerialManager(application)

    // Dashboard & Wallet
    // Revenue state
    val totalRevenueOverall = mutableStateOf(prefs.getLong("total_revenue_overall", 0L))
    var isIgnoringBatteryOptimizations = mutableStateOf(false)
    /**
     * The daily, weekly and monthly figures are not stored themselves; calculateRevenueStats
     * rebuilds them from the per-day keys.
     */
    var dailyRevenue = mutableStateOf(0L)
    var weeklyRevenue = mutableStateOf(0L)
    var monthlyRevenue = mutableStateOf(0L)

    val rebootCount = mutableIntStateOf(0)
    val last502Error = mutableStateOf("Keiner")

    // Update Check
    var updateUrl = mutableStateOf("")
    var updateVersion = mutableStateOf("")
    var isCheckingUpdate = mutableStateOf(false)

    // Online Update State
    var isApkFound = mutableStateOf(false)
    var updateStatusMessage = mutableStateOf("")

    /**
     * Holds the one-second wait after a successful coins/request publish; a busy status or a new
     * publish cancels it.
     */
    private var statusJob: Job? = null
    /**
     * The pending one-minute deep-freeze delay; checkDeepFreezeTimer starts at most one at a time
     * and cancels it when the trigger condition goes away.
     */
    private var deepFreezeTimerJob: Job? = null
    /**
     * Latch that stops CLEAR_DATA from being sent again for the same episode; added time, plugging
     * in power and a mode change reset it.
     */
    var isDeepFreezeCleared = false

    /**
     * Registered in init for Wi-Fi networks only. onAvailable and onLost recheck against the
     * active network, while onCapabilitiesChanged reads the SSID from the capabilities it
     * receives.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) { checkNetworkLockdown() }
        override fun onLost(network: Network) { checkNetworkLockdown() }
        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {

            // This path has no locked or admin check of its own; on a mismatch it relies on the
            // guards inside triggerNetworkLockdown.
            val isWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            var currentSsid = ""
            if (isWifi) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val wifiInfo = networkCapabilities.transportInfo as? WifiInfo
                    // WifiInfo reports the SSID wrapped in double quotes, so they are stripped
                    // before comparison with lockedSsid.
                    currentSsid = wifiInfo?.ssid?.replace("\"", "") ?: ""
                }

                // Android returns "<unknown ssid>" when location access is unavailable, so that
                // value is treated like an empty one and the WifiManager connection info is tried
                // instead.
                if (currentSsid.isEmpty() || currentSsid == "<unknown ssid>") {
                    val wifiManager = getApplication<Application>().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    currentSsid = wifiManager.connectionInfo.ssid?.replace("\"", "") ?: ""
                }
            }

            // Both a Wi-Fi transport and an exact SSID match are needed; any other network,
            // including mobile data, leads to a lockdown attempt.
            if (currentSsid == lockedSsid.value && isWifi) {
                // Network restored: clear the active state and broadcast to hide the overlay.
                if (isNetworkLockdownActive.value) {
                    isNetworkLockdownActive.value = false
                    prefs.edit { putBoolean("network_lockdown_active", false) }
                    // setPackage keeps the hide-overlay broadcast inside this app.
                    getApplication<Application>().sendBroadcast(Intent("com.example.jds_client.HIDE_NETWORK_LOCKED_OVERLAY").setPackage(getApplication<Application>().packageName))
                }
            } else {
                triggerNetworkLockdown()
            }
        }
    }

    /**
     * loadCategoryData runs first and synchronously because loadPinnedApps reads
     * appCategoryMapping when it builds each AppInfo.
     */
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
        // registerReceiver with a null receiver returns the last sticky battery intent without
        // registering anything; a missing intent or extra yields -1, which counts as unplugged.
        val statusPlugged = batteryStatus?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) ?: -1
        isPowerConnected.value = statusPlugged > 0 // 1 for AC, 2 for USB, 4 for Wireless

        android.util.Log.d("MainViewModel", "Initial Power Status: ${isPowerConnected.value} (plugged=$statusPlugged)")

        val connectivityManager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkRequest = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
        // The callback holds a reference to this view model until onCleared unregisters it.
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
    }

    fun resetIdleTimer() {
        lastInteractionTime.value = System.currentTimeMillis()
    }

    /**
     * Unlike the capabilities callback, this reads the currently active network from
     * ConnectivityManager, so it can be called at any time, for example at the end of
     * updateNetworkLocked.
     */
    private fun checkNetworkLockdown() {
        // Do not check network if we are in Admin mode or if network lock is not enabled
        if (!isNetworkLocked.value || isAdminMode.value) return

        val cm = getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, capabilities is null, isWifi is false and the lockdown branch is
        // taken.
        val network = cm.activeNetwork
        val capabilities = cm.getNetworkCapabilities(network)
        val isWifi = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

        var currentSsid = ""
        if (isWifi) {
            // Try to get SSID from transportInfo (Available API 29+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val wifiInfo = capabilities?.transportInfo as? WifiInfo
                currentSsid = wifiInfo?.ssid?.replace("\"", "") ?: ""
            }

            // Fallback: if no SSID was returned, ask the WifiManager
            if (currentSsid.isEmpty() || currentSsid == "<unknown ssid>") {
                val wifiInfo = getApplication<Application>().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                currentSsid = wifiInfo.connectionInfo.ssid?.replace("\"", "") ?: ""
            }
        }

        // Compare with locked SSID
        if (currentSsid == lockedSsid.value && isWifi) {
            if (isNetworkLockdownActive.value) {
                isNetworkLockdownActive.value = false
                prefs.edit { putBoolean("network_lockdown_active", false) }
                getApplication<Application>().sendBroadcast(Intent("com.example.jds_client.HIDE_NETWORK_LOCKED_OVERLAY").setPackage(getApplication<Application>().packageName))
            }
        } else {
            // Triggered if: (1) WiFi disconnected, (2) Different network
            triggerNetworkLockdown()
        }
    }

    /**
     * Unregistering here pairs with the registration in init.
     */
    override fun onCleared() {
        super.onCleared()
        val cm = getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.unregisterNetworkCallback(networkCallback)
    }

    /**
     * Receives the remaining time from the timer service. With the external timer enabled, ticks
     * are dropped unless the mode is 3. For example, timeLeft 12 followed by a tick of 0 resets
     * the idle timer and stores 0, and then checkDeepFreezeTimer may start the one-minute
     * countdown.
     */
    fun onTimeTick(newTime: Int) {
        val isExternalMode = isExternalTimerEnabled.value
        val isCoinSlotMode = operationMode.intValue == 3

        if (isExternalMode && !isCoinSlotMode) {
            return // Ignore external ticks if external mode is active but coin slot is OFF
        }

        // If local time was > 0 and now is 0 or less, trigger reset
        if (timeLeft.intValue > 0 && newTime <= 0) {
            // Only the transition from positive to zero or below counts; repeated zero ticks do
            // not reset the idle timer again.
            resetIdleTimer()
        }
        timeLeft.intValue = newTime

        // Reset deep freeze flag when time is added
        if (newTime > 0) {
            // Any positive time reopens the deep-freeze latch, so the next expiry can clear data
            // again.
            isDeepFreezeCleared = false
        }

        // Runs on every accepted tick; this starts the deep-freeze delay when time reaches zero
        // and cancels it when time is added.
        checkDeepFreezeTimer()
    }

    /**
     * Revenue is booked first for every coin outside mode 2, before the dialog checks, so coins
     * count even with no add-coin session open. Only non-automatic coins arriving while the dialog
     * is visible join the session, start the countdown if needed and reset the wait timer.
     */
    fun onCoinInserted(coins: Int, isAutomatic: Boolean = false) {
        Log.d("MainViewModel", "onCoinInserted: $coins coins received (auto=$isAutomatic)")

        // Clear the "insert coin active" flag when coins are received in modes 2 or 3
        if (operationMode.intValue == 2 || (operationMode.intValue == 3 && !isAddCoinDialogVisible.value)) {
            // In mode 2 any coin clears the flag; in mode 3 only coins that arrive with the
            // add-coin dialog closed do.
            isInsertCoinActive.value = false
            prefs.edit { putBoolean("is_insert_coin_active", false) }
        }

        // The amount passed on is the coin count, not minutes.
        if (operationMode.intValue != 2) {
            updateRevenue(coins.toLong())
        }

        // Automatic coins and coins arriving with no open dialog stop here after the revenue step.
        if (!isAddCoinDialogVisible.value || isAutomatic) return

        isRequestingCoins.value = false // Success

        // Coins add up across the session; for example three single coins give pendingCoins 3, not
        // 1.
        pendingCoins.intValue += coins

        // Accumulate totalCoins instead of resetting to the single 'coins'
        val totalCoins = pendingCoins.intValue

        // The first coin of a session starts the countdown; later coins only reset the timer
        // below.
        if (!isCountdownStarted.value) {
            startAddCoinCountdown()
        }

        // Always refresh the wait timer to let the user continue inserting
        pendingMinutes.intValue = if (operationMode.intValue != 2) {
            // Worked example with the default rates and 37 coins: one group of 20 gives 180, one
            // of 10 gives 70, one of 5 gives 30, and 2 single coins give 10, for 290 minutes. In
            // mode 2 the coin count itself is used as minutes.
            var remaining = totalCoins
            var totalMins = 0
            totalMins += (remaining / 20) * rate20.intValue
            remaining %= 20
            totalMins += (remaining / 10) * rate10.intValue
            remaining %= 10
            totalMins += (remaining / 5) * rate5.intValue
            remaining %= 5
            totalMins += remaining * rate1.intValue
            totalMins
        } else {
            totalCoins
        }
        // The countdown loop reads addCoinTimer every second, so resetting it here extends the
        // window for the next coin.
        addCoinTimer.intValue = coinWaitTime.intValue
    }

    /**
     * Called with the result of publishing to an MQTT topic; only login/request and coins/request
     * results are acted on.
     */
    fun onMqttPublishStatus(success: Boolean, topic: String) {
        if (topic == "login/request") {
            if (!success) {
                isLoggingIn.value = false
                Toast.makeText(getApplication(), "Login Request Failed", Toast.LENGTH_SHORT).show()
            }
        } else if (topic == "coins/request") {
            if (success) {
                if (isAddCoinDialogVisible.value) {
                    isRequestingCoins.value = true

                    // If no "coinslot busy" arrives within 1 second, assume the slot is free and start the countdown.
                    statusJob?.cancel()
                    // Replacing the previous statusJob ensures only one delayed start is pending
                    // after repeated requests.
                    statusJob = viewModelScope.launch {
                        delay(1000)

                        // Start only if the dialog is still open or no time is left
                        if (isAddCoinDialogVisible.value || timeLeft.intValue <= 0) {
                            startAddCoinCountdown()
                        }
                    }
                }
            } else {
                // A failed coins/request publish ends the session and closes the dialog, and the
                // coin listener is stopped.
                isRequestingCoins.value = false
                isCountdownStarted.value = false
                isAddCoinDialogVisible.value = false
                getApplication<Application>().sendBroadcast(Intent("com.example.jds_client.STOP_COIN_LISTENING").setPackage(getApplication<Application>().packageName))
            }
        }
    }

    /**
     * Sets the started flag before the job runs, so a status reply arriving now is ignored by
     * onCoinStatusReceived.
     */
    private fun startAddCoinCountdown() {
        // Instantly flip the visual UI cycle into a "Tracking Money" interface
        isCountdownStarted.value = true
        isRequestingCoins.value = false // Request no longer pending

        // Cancelling first keeps a single countdown running when this is called again.
        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            getApplication<Application>().sendBroadcast(Intent("com.example.jds_client.START_COIN_LISTENING").setPackage(getApplication<Application>().packageName))
            try {
                // Reset the timer to the coin wait time; the pending amount stays
                addCoinTimer.intValue = coinWaitTime.intValue

                // Counts down once per second while the dialog is open; with a wait time of 15 and
                // no coins the loop ends after about 15 seconds with the timer at 0.
                while (addCoinTimer.intValue > 0 && isCountdownStarted.value && isAddCoinDialogVisible.value) {
                    delay(1000)
                    addCoinTimer.intValue--
                }
                // Only a timer that reached exactly 0 finalizes; closing the dialog or clearing
                // the started flag leaves the loop with time left and nothing is credited.
                if (addCoinTimer.intValue == 0) {
                    finalizeAddCoin()
                }
            } finally {
                // The finally block also runs on cancellation, sending STOP_COIN_LISTENING
                // whenever the started flag is still set.
                if (isCountdownStarted.value) {
                    isCountdownStarted.value = false
                    getApplication<Application>().sendBroadcast(Intent("com.example.jds_client.STOP_COIN_LISTENING").setPackage(getApplication<Application>().packageName))
                }
            }
        }
    }

    /**
     * finalizeCoinSession receives the accumulated minutes before they are zeroed, and then all
     * session state returns to its idle values.
     */
    fun finalizeAddCoin() {
        finalizeCoinSession(
            getApplication(),
            pendingMinutes.intValue
        )

        isAddCoinDialogVisible.value = false
        isCountdownStarted.value = false
        isRequestingCoins.value = false
        pendingMinutes.intValue = 0
        pendingCoins.intValue = 0
    }

    /**
     * Acts only while a coins/request is pending and before any coin has started the countdown.
     */
    fun onCoinStatusReceived(status: String) {
        if (!isRequestingCoins.value) return

        // If the user inserted coins, this status becomes meaningless immediately
        if (isCountdownStarted.value) return

        isRequestingCoins.value = false // Response received
        if (status == "coinslot busy") {
            // Cancelling statusJob stops the one-second delayed countdown from starting after the
            // busy reply.
            statusJob?.cancel()
            isCountdownStarted.value = false
            isAddCoinDialogVisible.value = false
            isCoinslotBusyDialogVisible.value = true
            getApplication<Application>().sendBroadcast(Intent("com.example.jds_client.STOP_COIN_LISTENING").setPackage(getApplication<Application>().packageName))
        }
    }

    /**
     * Handles the server's reply on a time/<user>/<password> topic with the account's time in
     * seconds. A pending login accepts any topic; otherwise the topic must match the stored
     * credentials and the username must be non-empty. A positive time moves the login credentials
     * into the account fields, saves them and adds the time; zero or less clears the login fields.
     */
    fun onAccountTimeReceived(timeInSeconds: Int, topic: String) {
        // Stale response protection
        val currentTopic = "time/${accountUsername.value}/${accountPassword.value}"
        // The check builds the topic from the stored account credentials, not from the pending
        // login ones.
        if (!isLoggingIn.value && (accountUsername.value.isEmpty() || topic != currentTopic)) {
            // Topics carry the account password, so they are not logged
            Log.d("MainViewModel", "Ignoring ACCOUNT_TIME_RECEIVED for an unexpected topic (LoggingIn: ${isLoggingIn.value})")
            return
        }

        isLoggingIn.value = false

        if (timeInSeconds > 0) {
            // Store the login credentials as the account credentials
            accountUsername.value = loginUsername.value
            accountPassword.value = loginPassword.value

            // Hide the account dialog
            isAccountDialogVisible.value = false

            // Time arrives as total seconds
            val mins = timeInSeconds / 60
            val secs = timeInSeconds % 60

            // Add the time to the main timer
            val addIntent = Intent("com.example.jds_client.ADD_TIME").apply {
                // For example, 125 seconds is sent as 2 minutes and 5 seconds.
                putExtra("minutes", mins)
                putExtra("seconds", secs)
                setPackage(getApplication<Application>().packageName)
            }
            getApplication<Application>().sendBroadcast(addIntent)

            // Credentials are saved before refreshSession reads them back, so the state ends up
            // equal to what was stored.
            prefs.edit {
                putString("account_username", accountUsername.value)
                    .putString("account_password", accountPassword.value)
            }

            // Refresh the session for the new credentials
            refreshSession()
        } else {
            Toast.makeText(getApplication(), "account has no time", Toast.LENGTH_SHORT).show()
            loginUsername.value = ""
            loginPassword.value = ""
        }
    }

    /**
     * Called from init; calling it again after the system dialog returns refreshes the flag.
     */
    fun checkBatteryOptimizations() {
        val pm =
            getApplication<Application>().getSystemService(Context.POWER_SERVICE) as PowerManager
        isIgnoringBatteryOptimizations.value =
            pm.isIgnoringBatteryOptimizations(getApplication<Application>().packageName)
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
     * context rather than an activity.
     */
    fun requestIgnoreBatteryOptimizations() {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:${getApplication<Application>().packageName}")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        getApplication<Application>().startActivity(intent)
    }

    /**
     * ANDROID_ID is read on the calling thread and handed with the key to the suspending
     * two-argument verifyLicense inside viewModelScope.
     */
    fun verifyLicense(licenseKey: String) {
        val androidId = Settings.Secure.getString(
            getApplication<Application>().contentResolver,
            Settings.Secure.ANDROID_ID
        )
        viewModelScope.launch {
            verifyLicense(licenseKey, androidId)
        }
    }

    /**
     * Runs every 12 hours, only with a network connection. Because init calls this on each
     * construction, UPDATE replaces the spec of the existing unique work instead of enqueueing a
     * second copy.
     */
    fun scheduleLicenseCheck() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        val request = PeriodicWorkRequestBuilder<LicenseWorker>(
            12,
            TimeUnit.HOURS
        )
            .setConstraints(constraints)
            .build()
        // The unique name is what makes repeated scheduling collapse into a single periodic job.
        WorkManager.getInstance(getApplication<Application>()).enqueueUniquePeriodicWork(
            "LicenseCheckWork",
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    /**
     * 15 minutes is the shortest interval WorkManager allows for periodic work.
     */
    private fun scheduleWatchdog() {
        val request = PeriodicWorkRequestBuilder<WatchdogWorker>(
            15,
            TimeUnit.MINUTES
        ).build()
        // KEEP leaves an already scheduled watchdog untouched, so its period is not restarted on
        // each construction.
        WorkManager.getInstance(getApplication<Application>()).enqueueUniquePeriodicWork(
            "ServiceWatchdog",
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    /**
     * Opens an add-coin session for the active MQTT profile and asks the server for coins. The
     * publish result comes back through onMqttPublishStatus, which then starts the countdown after
     * one second unless a busy status arrives first.
     */
    fun triggerManualAddFlow() {
        if (mqttServer.value.isEmpty() || mqttDeviceId.value.isEmpty()) {
            Toast.makeText(getApplication<Application>(), "MQTT not configured", Toast.LENGTH_SHORT)
                .show()
            return
        }

        // Reset all add coin dialog state before making the request
        pendingMinutes.intValue = 0
        // The timer stays at 0 until startAddCoinCountdown sets it to the wait time.
        pendingCoins.intValue = 0
        isAddCoinDialogVisible.value = true
        isCountdownStarted.value = false
        isRequestingCoins.value = true
        addCoinTimer.intValue = 0

        getApplication<Application>().sendBroadcast(
            Intent("com.example.jds_client.START_COIN_LISTENING").setPackage(
                getApplication<Application>().packageName
            )
        )

        // The payload is the device ID of the profile chosen by the current mode.
        val intent = Intent("com.example.jds_client.PUBLISH_MQTT").apply {
            putExtra("topic", "coins/request")
            putExtra("payload", mqttDeviceId.value)
            setPackage(getApplication<Application>().packageName)
        }
        getApplication<Application>().sendBroadcast(intent)
    }


    /**
     * Only in-memory activation state changes here before the pinned-app reload request is
     * broadcast.
     */
    fun onLicenseDeactivated() {
        isActivated.value = false
        activatedLicense.value = ""
        getApplication<Application>().sendBroadcast(Intent("com.example.jds_client.RELOAD_PINNED_APPS"))
    }

    /**
     * Looks up each saved package on the IO dispatcher and publishes the result on Main. The order
     * follows the stored set's iteration order.
     */
    fun loadPinnedApps() {
        viewModelScope.launch(Dispatchers.IO) {
            val pinnedPackageNames = prefs.getStringSet("pinned_packages", emptySet()) ?: emptySet()
            val pm = getApplication<Application>().packageManager

            val loadedApps = pinnedPackageNames.mapNotNull { pkg ->
                try {
                    // MATCH_UNINSTALLED_PACKAGES also finds packages removed with their data kept.
                    val appInfo = pm.getApplicationInfo(pkg, PackageManager.MATCH_UNINSTALLED_PACKAGES)
                    val category = appCategoryMapping[pkg] ?: ""
                    AppInfo(
                        name = pm.getApplicationLabel(appInfo).toString(),
                        packageName = pkg,
                        category = category
                    )
                } catch (e: Exception) {
                    // Packages that cannot be resolved are dropped from the loaded list, but they
                    // stay in the saved set.
                    null
                }
            }
            
            // Switching to Main before publishing keeps snapshot state writes on the main thread.
            withContext(Dispatchers.Main) {
                publishPinnedApps(loadedApps)
            }
        }
    }
    
    /**
     * Same lookup as loadPinnedApps for the deep-freeze set, without category data.
     */
    fun loadDeepFreezeApps() {
        viewModelScope.launch(Dispatchers.IO) {
            val frozenPackageNames = prefs.getStringSet("deep_freeze_packages", emptySet()) ?: emptySet()
            val pm = getApplication<Application>().packageManager

            val loadedApps = frozenPackageNames.mapNotNull { pkg ->
                try {
                    val appInfo = pm.getApplicationInfo(pkg, PackageManager.MATCH_UNINSTALLED_PACKAGES)
                    AppInfo(
                        name = pm.getApplicationLabel(appInfo).toString(),
                        packageName = pkg
                    )
                } catch (e: Exception) {
                    null
                }
            }
            
            withContext(Dispatchers.Main) {
                publishDeepFreezeApps(loadedApps)
            }
        }
    }

    /**
     * Lists every launcher activity on the IO dispatcher, tags each with its saved category and
     * sorts with InstalledAppNameComparator before publishing on Main.
     */
    fun fetchInstalledApps() {
        viewModelScope.launch(Dispatchers.IO) {
            val pm = getApplication<Application>().packageManager
            val mainIntent = Intent(Intent.ACTION_MAIN, null).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
            }
            // An app with several launcher activities produces one entry per activity.
            val resolvedInfos = pm.queryIntentActivities(mainIntent, 0)
            
            // Apps with no mapping get an empty category.
            val apps = resolvedInfos.map { app ->
                val pkg = app.activityInfo.packageName
                val category = appCategoryMapping[pkg] ?: ""
                AppInfo(
                    name = app.loadLabel(pm).toString(),
                    packageName = pkg,
                    category = category
                )
            }.sortedWith(InstalledAppNameComparator())
            
            withContext(Dispatchers.Main) {
                publishInstalledApps(apps)
            }
        }
    }

    /**
     * Replaces the whole saved set and reloads the list from it.
     */
    fun savePinnedApps(packages: Set<String>) {
        prefs.edit { putStringSet("pinned_packages", packages) }
        loadPinnedApps()
    }

    fun saveDeepFreezeApps(packages: Set<String>) {
        prefs.edit { putStringSet("deep_freeze_packages", packages) }
        loadDeepFreezeApps()
    }

    /**
     * Ignored when the flavor forces a mode. Besides the mode itself, the generic mqtt_* keys are
     * overwritten with the active profile: the centralized one for 1 and 3, the charge one for 2;
     * mode 0 and other values leave them unchanged.
     */
    fun setOperationMode(mode: Int) {
        // Prevent mode changes if forced by build flavor
        if (flavorConfig.forceMode != null) {
            return
        }
        
        // Updating the state first also switches mqttServer, mqttPort and mqttDeviceId to the new
        // profile.
        operationMode.intValue = mode
        prefs.edit {
            putInt("operation_mode", mode)
            putBoolean("basic_mode", mode == 0)
            // basic_mode is stored as true only for mode 0.
            when (mode) {
                1, 3 -> {
                    putString("mqtt_server", centralizedMqttServer.value)
                    putString("mqtt_port", centralizedMqttPort.value)
                    putString("mqtt_device_id", centralizedMqttDeviceId.value)
                }
                2 -> {
                    putString("mqtt_server", chargeMqttServer.value)
                    putString("mqtt_port", chargeMqttPort.value)
                    putString("mqtt_device_id", chargeMqttDeviceId.value)
                }
            }
        }
        // The deep-freeze rule depends on the mode (power for 0, time otherwise), so the latch is
        // reopened and the rule re-evaluated.
        isDeepFreezeCleared = false
        checkDeepFreezeTimer()
    }

    /**
     * Both bounds are stored exactly as given.
     */
    fun updateChargeProtectionSettings(min: Int, max: Int) {
        chargeMinPercent.intValue = min
        chargeMaxPercent.intValue = max
        prefs.edit {
            putInt("charge_min_percent", min)
            putInt("charge_max_percent", max)
        }
    }

    fun updateExternalTimerActive(active: Boolean) {
        isExternalTimerActive.value = active
        prefs.edit { putBoolean("external_timer_active", active) }
    }

    /**
     * Changing this makes the services reconnect MQTT and reload the external timer configuration.
     */
    fun updateExternalTimerEnabled(enabled: Boolean) {
        isExternalTimerEnabled.value = enabled
        prefs.edit { putBoolean("external_timer_enabled", enabled) }
        getApplication<Application>().sendBroadcast(Intent("com.example.jds_client.RECONNECT_MQTT").setPackage(getApplication<Application>().packageName))
        getApplication<Application>().sendBroadcast(Intent("com.example.jds_client.EXTERNAL_TIMER_CONFIG_CHANGED").setPackage(getApplication<Application>().packageName))
    }

    /**
     * Re-checking lets disabling cancel a pending clear and enabling start one at once when the
     * trigger already holds.
     */
    fun updateDeepFreezeEnabled(enabled: Boolean) {
        isDeepFreezeEnabled.value = enabled
        prefs.edit { putBoolean("deep_freeze_enabled", enabled) }
        checkDeepFreezeTimer()
    }

    fun updateAutoRedirectEnabled(enabled: Boolean) {
        isAutoRedirectEnabled.value = enabled
        prefs.edit { putBoolean("auto_redirect_enabled", enabled) }
    }

    fun updateSettingsBlocked(blocked: Boolean) {
        isSettingsBlocked.value = blocked
        prefs.edit { putBoolean("settings_blocked", blocked) }
    }

    /**
     * Locking records the SSID of the current Wi-Fi connection. Each failed precondition shows a
     * toast and returns before isNetworkLocked changes, so the lock stays off. Unlocking clears
     * the active lockdown flag. Both paths end with checkNetworkLockdown.
     */
    fun updateNetworkLocked(locked: Boolean) {
        val context = getApplication<Application>()
        if (locked) {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager

            // Detecting the WiFi name requires a location permission
            val hasFineLocation = androidx.core.content.ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            val hasCoarseLocation = androidx.core.content.ContextCompat.checkSelfPermission(
                context, android.Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED

            // Either fine or coarse location is enough for this check.
            if (!hasFineLocation && !hasCoarseLocation) {
                Toast.makeText(context, "Location permission is required to detect WiFi name", Toast.LENGTH_LONG).show()
                return
            }

            // Also check that location services are enabled (needed to read the SSID)
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
            // LocationManager.isLocationEnabled exists from API 28; older versions count the GPS
            // or network provider being on.
            val isLocationEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                locationManager.isLocationEnabled
            } else {
                locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)
            }

            if (!isLocationEnabled) {
                Toast.makeText(context, "Please turn ON device Location (GPS) to detect WiFi name", Toast.LENGTH_LONG).show()
                return
            }

            // The active network must be Wi-Fi; mobile data is rejected before any SSID lookup.
            val network = cm.activeNetwork
            val caps = cm.getNetworkCapabilities(network)
            val isWifi = caps?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) == true

            if (!isWifi) {
                Toast.makeText(context, "No WiFi connection detected. Please connect to a network.", Toast.LENGTH_SHORT).show()
                return
            }

            var ssid = ""
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val info = caps?.transportInfo
                if (info is WifiInfo) {
                    ssid = info.ssid?.replace("\"", "") ?: ""
                }
            }

            // Fall back to the WifiManager connection info
            if (ssid.isEmpty() || ssid == "<unknown ssid>") {
                @Suppress("DEPRECATION")
                ssid = wifiManager.connectionInfo?.ssid?.replace("\"", "") ?: ""
            }
            
            // Without a readable name nothing is saved, because an unknown value would never match
            // later checks.
            if (ssid.isEmpty() || ssid == "<unknown ssid>") {
                Toast.makeText(context, "Could not detect network name. Ensure Location is ON and WiFi is stable.", Toast.LENGTH_LONG).show()
                return
            }

            lockedSsid.value = ssid
            prefs.edit { putString("locked_ssid", ssid) }
            Toast.makeText(context, "Locked to WiFi: $ssid", Toast.LENGTH_SHORT).show()
        } else {
            // unlocking
            isNetworkLockdownActive.value = false
            // The active flag is cleared in state and in prefs.
            prefs.edit { putBoolean("network_lockdown_active", false) }
        }
        // Saved only after all checks passed, so a failed lock attempt leaves the previous
        // setting.
        isNetworkLocked.value = locked
        prefs.edit { putBoolean("network_locked", locked) }
        // Right after locking, the current SSID normally equals lockedSsid, so this usually clears
        // rather than triggers a lockdown.
        checkNetworkLockdown()
    }

    /**
     * Does nothing while the lock is off, in admin mode, when a lockdown is already active, or
     * before onboarding reports permissions and MQTT as ready. Otherwise it marks the lockdown
     * active, persists it, and starts OverlayService in NETWORK_LOCKED mode.
     */
    fun triggerNetworkLockdown() {
        if (!isNetworkLocked.value ||
            isAdminMode.value ||
            isNetworkLockdownActive.value) return

        val context = getApplication<Application>()

        // ⚠️ Don't show NETWORK_LOCKED screen if setup isn't complete
        if (!OnboardingActivity.allPermissionsGranted(context) ||
            !OnboardingActivity.isMqttConfigured(context)) return

        // Because the flag is set before the service starts, later calls return at the guard above
        // and do not start the overlay again.
        isNetworkLockdownActive.value = true
        prefs.edit { putBoolean("network_lockdown_active", true) }
        getApplication<Application>().let { app ->
            val intent = Intent(app, OverlayService::class.java)
            intent.putExtra("mode", "NETWORK_LOCKED")
            app.startService(intent)
        }
    }

    /**
     * The new password is stored exactly as given.
     */
    fun updateAdminPassword(newPass: String) {
        prefs.edit { putString("admin_password", newPass) }
        adminPassword.value = newPass
    }

    fun updateFloatingTimerSettings(enabled: Boolean, size: Int) {
        isFloatingTimerEnabled.value = enabled
        floatingTimerSize.intValue = size
        prefs.edit {
            putBoolean("floating_timer_enabled", enabled)
            putInt("floating_timer_size", size)
        }
        notifyFloatingTimerUpdate()
    }

    fun updateBasicIndicatorSettings(enabled: Boolean) {
        isBasicIndicatorEnabled.value = enabled
        prefs.edit { putBoolean("basic_indicator_enabled", enabled) }
        notifyFloatingTimerUpdate()
    }

    /**
     * Shared by the floating timer and basic indicator setters so the overlay rereads its
     * settings.
     */
    private fun notifyFloatingTimerUpdate() {
        getApplication<Application>().sendBroadcast(Intent("com.example.jds_client.UPDATE_FLOATING_TIMER").setPackage(getApplication<Application>().packageName))
    }

    fun updateFloatingTimerPosition(x: Int, y: Int) {
        floatingTimerX.intValue = x
        floatingTimerY.intValue = y
        prefs.edit {
            putInt("floating_timer_x", x)
            putInt("floating_timer_y", y)
        }
        notifyFloatingTimerUpdate()
    }

    fun updateVolumeLock(locked: Boolean, level: Int) {
        isVolumeLocked.value = locked
        lockedVolumeLevel.intValue = level
        prefs.edit {
            putBoolean("volume_locked", locked)
            putInt("locked_volume_level", level)
        }
        syncVolume()
    }

    /**
     * Works out whether the device should be muted and, only while the volume lock is on and admin
     * mode is off, drives five audio streams to 0 or to the locked level. With the lock off it
     * does not touch the volume.
     */
    fun syncVolume() {
        val audioManager = getApplication<Application>().getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
        
        // Enabled external timer that is not active mutes.
        val isExtTimerLock = isExternalTimerEnabled.value && !isExternalTimerActive.value
        // Outside basic mode, expired time mutes when the external timer is off or the mode is 3;
        // for example timeLeft 0 with the external timer disabled gives target 0.
        val isTimeLock = !isBasicMode.value && timeLeft.intValue <= 0 &&
            (!isExternalTimerEnabled.value || operationMode.intValue == 3)
        // In basic mode the mute follows power instead: unplugged means muted.
        val isBasicLock = isBasicMode.value && !isPowerConnected.value
        val shouldMute = isExtTimerLock || isTimeLock || isBasicLock
        
        // Admin mode skips the whole adjustment.
        if (isVolumeLocked.value && !isAdminMode.value) {
            val target = if (shouldMute) 0 else lockedVolumeLevel.intValue
            Log.d("MainViewModel", "SyncVolume: locked=true, shouldMute=$shouldMute, target=$target")
            // Set all relevant streams to ensure mute works for everything
            val streams = listOf(
                android.media.AudioManager.STREAM_MUSIC,
                android.media.AudioManager.STREAM_SYSTEM,
                android.media.AudioManager.STREAM_RING,
                android.media.AudioManager.STREAM_NOTIFICATION,
                android.media.AudioManager.STREAM_ALARM
            )
            // A stream is only written when its level differs, and flag 0 shows no volume UI; a
            // failure on one stream is logged and the others are still set.
            for (stream in streams) {
                try {
                    if (audioManager.getStreamVolume(stream) != target) {
                        audioManager.setStreamVolume(stream, target, 0)
                    }
                } catch (e: Exception) {
                    Log.e("MainViewModel", "Failed to set volume for stream $stream", e)
                }
            }
        }
    }

    /**
     * Stored as ARGB so the constructor at the field can rebuild the same color.
     */
    fun updatePinnedAppTextColor(color: Color) {
        pinnedAppTextColor.value = color
        prefs.edit { putInt("pinned_app_text_color", color.toArgb()) }
    }

    /**
     * The uri and type pair is saved together so the two never disagree after a restart.
     */
    fun updateWallpaper(uri: String, type: String) {
        prefs.edit {
            putString("wallpaper_uri", uri)
            putString("wallpaper_type", type)
        }
        wallpaperUri.value = uri
        wallpaperType.value = type
    }

    fun updateInsertCoinVerticalWallpaper(uri: String, type: String) {
        prefs.edit {
            putString("insert_coin_vertical_uri", uri)
            putString("insert_coin_vertical_type", type)
        }
        insertCoinVerticalUri.value = uri
        insertCoinVerticalType.value = type
    }

    fun updateInsertCoinHorizontalWallpaper(uri: String, type: String) {
        prefs.edit {
            putString("insert_coin_horizontal_uri", uri)
            putString("insert_coin_horizontal_type", type)
        }
        insertCoinHorizontalUri.value = uri
        insertCoinHorizontalType.value = type
    }

    fun updateHomeVerticalWallpaper(uri: String) {
        prefs.edit { putString("home_wallpaper_vertical_uri", uri) }
        homeWallpaperVerticalUri.value = uri
    }

    fun updateHomeHorizontalWallpaper(uri: String) {
        prefs.edit { putString("home_wallpaper_horizontal_uri", uri) }
        homeWallpaperHorizontalUri.value = uri
    }

    /**
     * Passes the WallpaperManager and context on to the three-argument overload.
     */
    fun setHomeScreenWallpaper(uri: String) {
        val context = getApplication<Application>()
        val wallpaperManager = WallpaperManager.getInstance(context)

        setHomeScreenWallpaper(uri, wallpaperManager, context)
    }

    /**
     * Entering admin mode clears any active network lockdown, pauses the services through
     * SET_PAUSED and asks for an MQTT status check; leaving it sends SET_PAUSED with false.
     */
    fun setAdminMode(enabled: Boolean) {
        isAdminMode.value = enabled

        if (enabled) {
            // Clearing the flag here lets triggerNetworkLockdown fire again after admin mode ends,
            // since its guard checks this flag.
            isNetworkLockdownActive.value = false
            prefs.edit { putBoolean("network_lockdown_active", false) }
        }

        // Broadcast the paused state
        val intent = Intent("com.example.jds_client.SET_PAUSED")
        intent.putExtra("paused", enabled)
        intent.setPackage(getApplication<Application>().packageName)
        getApplication<Application>().sendBroadcast(intent)

        // Ask for an MQTT status check when admin mode is entered
        if (enabled) {
            val checkIntent = Intent("com.example.jds_client.CHECK_MQTT_STATUS")
            checkIntent.setPackage(getApplication<Application>().packageName)
            getApplication<Application>().sendBroadcast(checkIntent)
        }

        // Admin mode blocks the deep-freeze trigger, so entering cancels a pending clear and
        // leaving may start one.
        checkDeepFreezeTimer()
    }

    /**
     * commit = true writes the rates synchronously, so they are saved before SYNC_RATES is
     * broadcast.
     */
    fun updateRates(r1: Int, r5: Int, r10: Int, r20: Int) {
        rate1.intValue = r1
        rate5.intValue = r5
        rate10.intValue = r10
        rate20.intValue = r20

        prefs.edit(commit = true) {
            putInt("rate_1", r1)
            putInt("rate_5", r5)
            putInt("rate_10", r10)
            putInt("rate_20", r20)
        }
        
        getApplication<Application>().sendBroadcast(Intent("com.example.jds_client.SYNC_RATES").setPackage(getApplication<Application>().packageName))
    }

    /**
     * Takes effect the next time a coin or a new countdown resets addCoinTimer.
     */
    fun updateWaitTime(seconds: Int) {
        coinWaitTime.intValue = seconds
        prefs.edit()
            .putInt("coin_wait_time", seconds)
            .apply()
    }

    /**
     * The mapping is a JSON object from package to category and the list is a JSON array. An empty
     * or unreadable list falls back to the built-in categories, and a bad mapping is logged.
     */
    private fun loadCategoryData() {
        val mappingJson = prefs.getString("app_category_mapping", "{}")
        try {
            val mappingObj = JSONObject(mappingJson ?: "{}")
            // The mapping is cleared only after its JSON has parsed, so a parse error leaves
            // earlier entries in place.
            appCategoryMapping.clear()
            for (pkg in mappingObj.keys()) {
                appCategoryMapping[pkg] = mappingObj.getString(pkg)
            }
        } catch (e: Exception) {
            Log.e("MainViewModel", "Error loading category mapping", e)
        }
        // A null stored string is parsed as an empty array.
        val catsJson = prefs.getString("app_categories_list", "[]")
        try {
            val catsArr = JSONArray(catsJson ?: "[]")
            val cats = mutableListOf<String>()
            for (i in 0 until catsArr.length()) {
                cats.add(catsArr.getString(i))
            }
            // Fall back to the initial categories when none are saved
            appCategories.value = if (cats.isEmpty()) initialCategories else cats
        } catch (_: Exception) {
            appCategories.value = initialCategories
        }
    }
    
    /**
     * Writes the mapping and list back as JSON, removes the app_categories key, and reloads the
     * installed and pinned lists so their categories update.
     */
    private fun saveCategoryData() {
        val mappingObj = JSONObject()
        for ((pkg, cat) in appCategoryMapping) {
            mappingObj.put(pkg, cat)
        }
        val catsArr = JSONArray()
        for (cat in appCategories.value) {
            catsArr.put(cat)
        }
        // apply writes asynchronously.
        prefs.edit()
            .putString("app_category_mapping", mappingObj.toString())
            .putString("app_categories_list", catsArr.toString())
            .remove("app_categories")
            .apply()
        // Refresh the installed apps list
        fetchInstalledApps()
        // Refresh the pinned apps
        loadPinnedApps()
    }
    
    /**
     * Blank names and exact, case-sensitive duplicates are ignored without saving.
     */
    fun addCategory(name: String) {
        if (name.isBlank() || appCategories.value.contains(name)) return
        val current = appCategories.value.toMutableList()
        current.add(name)
        appCategories.value = current
        saveCategoryData()
    }
    
    /**
     * Moves one entry; for [A, B, C] from 0 to 2, A is removed to give [B, C] and inserted at 2 to
     * give [B, C, A]. An index outside the list leaves everything unchanged and unsaved.
     */
    fun reorderCategories(fromIndex: Int, toIndex: Int) {
        val current = appCategories.value.toMutableList()
        if (fromIndex in current.indices && toIndex in current.indices) {
            val item = current.removeAt(fromIndex)
            current.add(toIndex, item)
            appCategories.value = current
            saveCategoryData()
        }
    }

    /**
     * Saves even when the name was not in the list.
     */
    fun removeCategory(name: String) {
        val current = appCategories.value.toMutableList()
        current.remove(name)
        appCategories.value = current
        // Also clear any mappings to this category
        val affectedKeys = appCategoryMapping.filterValues { it == name }.keys
        // Affected apps keep a mapping entry with an empty category instead of losing the key.
        for (key in affectedKeys) {
            appCategoryMapping[key] = ""
        }
        saveCategoryData()
    }

    /**
     * Any category name is accepted, including one not in appCategories.
     */
    fun assignAppToCategory(packageName: String, categoryName: String) {
        appCategoryMapping[packageName] = categoryName
        saveCategoryData()
    }

    // Centralized MQTT Management
    fun updateCentralizedMqttSettings(server: String, port: String, deviceId: String) {
        // Values are trimmed once for state, prefs and the service intent alike.
        centralizedMqttServer.value = server.trim()
        centralizedMqttPort.value = port.trim()
        centralizedMqttDeviceId.value = deviceId.trim()
        prefs.edit()
            .putString("centralized_mqtt_server", server.trim())
            .putString("centralized_mqtt_port", port.trim())
            .putString("centralized_mqtt_device_id", deviceId.trim())
            .apply {
                // The inner apply is Kotlin's scope function on the editor; the trailing apply()
                // is the SharedPreferences write. The generic keys are mirrored only when the mode
                // is 1.
                if (operationMode.intValue == 1) { // Mode 1 = Centralized
                    putString("mqtt_server", server.trim())
                    putString("mqtt_port", port.trim())
                    putString("mqtt_device_id", deviceId.trim())
                }
            }
            .apply()
        
        // MqttService is started with the new values whatever the current mode is.
        val intent = Intent(getApplication(), MqttService::class.java).apply {
            putExtra("server", server.trim())
            putExtra("port", port.trim())
            putExtra("deviceId", deviceId.trim())
        }
        getApplication<Application>().startService(intent)
    }

    // Charge MQTT Management
    fun updateChargeMqttSettings(server: String, port: String, deviceId: String) {
        // Same flow as the centralized update, for the charge profile.
        chargeMqttServer.value = server.trim()
        chargeMqttPort.value = port.trim()
        chargeMqttDeviceId.value = deviceId.trim()
        prefs.edit()
            .putString("charge_mqtt_server", server.trim())
            .putString("charge_mqtt_port", port.trim())
            .putString("charge_mqtt_device_id", deviceId.trim())
            .apply {
                // The generic keys are mirrored only when the mode is 2.
                if (operationMode.intValue == 2) { // Mode 2 = Charge
                    putString("mqtt_server", server.trim())
                    putString("mqtt_port", port.trim())
                    putString("mqtt_device_id", deviceId.trim())
                }
            }
            .apply()
        
        val intent = Intent(getApplication(), MqttService::class.java).apply {
            putExtra("server", server.trim())
            putExtra("port", port.trim())
            putExtra("deviceId", deviceId.trim())
        }
        getApplication<Application>().startService(intent)
    }
    
    // Auto-detecting Update MQTT Settings
    fun updateMqttSettings(server: String, port: String, deviceId: String) {
        // Mode 2 routes to the charge profile and every other mode to the centralized one,
        // matching the rule behind mqttServer.
        Log.d("MainViewModel", "Updating MQTT settings (Auto-detecting mode): Server=$server, Port=$port, DeviceID=$deviceId")
        // Determine profile by current mode
        if (operationMode.intValue == 2) {
            updateChargeMqttSettings(server, port, deviceId)
        } else {
            updateCentralizedMqttSettings(server, port, deviceId)
        }
    }

    // MQTT Communication
    fun handleLoginLogout(user: String, pass: String) {
        // With a flavor account manager this only toggles its login state. Otherwise positive
        // remaining time means logout, or saving the time to a new account when none is stored;
        // zero time means login: subscribe to time/<user>/<password>, publish login/request and
        // wait up to 10 seconds for onAccountTimeReceived.
        val accountManager = flavorConfig.accountManager
        if (accountManager != null) {
            if (accountManager.loggedInAccount.value != null) {
                accountManager.logout()
                isAccountDialogVisible.value = false
            } else {
                if (user.isNotEmpty() && pass.isNotEmpty()) {
                    if (accountManager.login(user, pass)) {
                        isAccountDialogVisible.value = false
                    }
                }
            }
            return
        }
        
        // Without an account manager
        if (timeLeft.intValue > 0) {
            // Logout Logic
            if (accountUsername.value.isNotEmpty()) {
                 // A stored account logs out through autoLogout, which also checks the MQTT
                 // connection.
                 autoLogout()
            } else {
                 if (user.isEmpty() || pass.isEmpty()) {
                     Toast.makeText(getApplication(), "Please enter username and password", Toast.LENGTH_SHORT).show()
                     return
                 }
                 
                 // The remaining time is published to the server, so an offline connection stops
                 // the flow before the local time is cleared.
                 if (!isMqttConnected.value) {
                    Toast.makeText(getApplication(), "Logout Failed Server Offline", Toast.LENGTH_SHORT).show()
                    return
                 }
                 
                 // remaining_time carries the current timeLeft value so the server can store it
                 // under the new account.
                 val payload = JSONObject()
                     .put("username", user)
                     .put("password", pass)
                     .put("remaining_time", timeLeft.intValue)
                     .toString()
                 // logout/request
                 getApplication<Application>().sendBroadcast(
                    Intent("com.example.jds_client.PUBLISH_MQTT").apply {
                        putExtra("topic", "logout/request")
                        putExtra("payload", payload)
                        setPackage(getApplication<Application>().packageName)
                    }
                 )
                 
                 // Time is cleared in the service and zeroed locally right away instead of waiting
                 // for the next tick.
                 clearTime()
                 timeLeft.intValue = 0
                 isAccountDialogVisible.value = false
                 Toast.makeText(getApplication(), "Account Created & Time Saved", Toast.LENGTH_SHORT).show()
            }
        } else {
             // Login is only reached with no time left on the device.
             if (user.isEmpty() || pass.isEmpty()) {
                 Toast.makeText(getApplication(), "Please enter username and password", Toast.LENGTH_SHORT).show()
                 return
             }
             
             // Login logic with time/u/p check
             isLoggingIn.value = true
             // isLoggingIn is set before any broadcast so a fast time reply passes the stale check
             // in onAccountTimeReceived.
             loginUsername.value = user
             loginPassword.value = pass
             val payload = JSONObject()
                 .put("username", user)
                 .put("password", pass)
                 .toString()
             
             // 1. Subscribe to time/u/p
             val timeTopic = "time/$user/$pass"
             // The subscription is requested before login/request is published, so it is in place
             // before the server can answer.
             getApplication<Application>().sendBroadcast(
                Intent("com.example.jds_client.SUBSCRIBE_MQTT").apply {
                    putExtra("topic", timeTopic)
                    setPackage(getApplication<Application>().packageName)
                }
             )
             
             // 2. Publish login/request
             getApplication<Application>().sendBroadcast(
                Intent("com.example.jds_client.PUBLISH_MQTT").apply {
                    putExtra("topic", "login/request")
                    putExtra("payload", payload)
                    setPackage(getApplication<Application>().packageName)
                }
             )
             
             // 3. Start timeout
             viewModelScope.launch {
                 // A granted login sets isLoggingIn false in onAccountTimeReceived, so after 10
                 // seconds this only acts on a login that got no reply, closing the dialog and
                 // dropping the subscription.
                 delay(10000)
                 if (isLoggingIn.value) {
                     isLoggingIn.value = false
                     isAccountDialogVisible.value = false
                     val timeTopic = "time/$user/$pass"
                     
                     // Unsubscribe
                     getApplication<Application>().sendBroadcast(
                        Intent("com.example.jds_client.UNSUBSCRIBE_MQTT").apply {
                            putExtra("topic", timeTopic)
                            setPackage(getApplication<Application>().packageName)
                        }
                     )
                     
                     Toast.makeText(getApplication(), "Account not found or incorrect credentials", Toast.LENGTH_SHORT).show()
                 }
             }
        }
    }

    /**
     * Needs a live MQTT connection. Publishes the stored credentials with the remaining time,
     * drops the time subscription, clears the time, and blanks the credentials in state and prefs.
     */
    fun autoLogout() {
        if (!isMqttConnected.value) {
            Toast.makeText(getApplication(), "Logout Failed Server Offline", Toast.LENGTH_SHORT).show()
            return
        }
        
        // Credentials are copied before they are blanked below, so the payload and topic still use
        // them.
        val username = accountUsername.value
        val password = accountPassword.value
        
        val logoutPayload = JSONObject()
            .put("username", username)
            .put("password", password)
            .put("remaining_time", timeLeft.intValue)
            .toString()
        getApplication<Application>().sendBroadcast(
            Intent("com.example.jds_client.PUBLISH_MQTT").apply {
                putExtra("topic", "logout/request")
                putExtra("payload", logoutPayload)
                setPackage(getApplication<Application>().packageName)
            }
        )
        
        // Unsubscribe from time topic
        if (username.isNotEmpty() && password.isNotEmpty()) {
            // The topic has the same form handleLoginLogout subscribed to.
            val timeTopic = "time/$username/$password"
            getApplication<Application>().sendBroadcast(
                Intent("com.example.jds_client.UNSUBSCRIBE_MQTT").apply {
                    putExtra("topic", timeTopic)
                    setPackage(getApplication<Application>().packageName)
                }
            )
        }
        
        // Local time is zeroed along with the broadcast so the UI shows no time at once.
        clearTime()
        timeLeft.intValue = 0
        accountUsername.value = ""
        accountPassword.value = ""
        
        // Clear persisted credentials
        prefs.edit()
            .putString("account_username", "")
            .putString("account_password", "")
            .apply()
            
        isAccountDialogVisible.value = false
    }

    /**
     * Overwrites the account state with whatever is saved, empty strings when nothing is.
     */
    fun refreshSession() {
        // Reload the saved credentials into state.
        val savedUser = prefs.getString("account_username", "") ?: ""
        val savedPass = prefs.getString("account_password", "") ?: ""
        
        accountUsername.value = savedUser
        accountPassword.value = savedPass
    }

    /**
     * Fetches release JSON, compares its version code with the installed one, and shows the update
     * dialog when the server's is higher. A null body ends silently, and the finally block always
     * resets isCheckingUpdate.
     */
    fun checkForUpdate() {
        isCheckingUpdate.value = true
        viewModelScope.launch {
            try {
                // replace changes every ".apk" in the URL; for example an update URL ending in
                // app.apk becomes one ending in app.json.
                val jsonUrl = flavorConfig.updateUrl.replace(".apk", ".json")

                val response = RetrofitClient.getInstance().getUpdateInfo(jsonUrl)

                if (response.isSuccessful) {
                    val serverRelease = response.body()
                    if (serverRelease != null) {
                        // Falls back to 0 when the installed version cannot be read
                        val currentVersionCode = try {
                            // A failed lookup gives 0, so any server version code above 0 is
                            // offered.
                            val pInfo = getApplication<Application>().packageManager.getPackageInfo(
                                getApplication<Application>().packageName, 0
                            )
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                pInfo.longVersionCode
                            } else {
                                @Suppress("DEPRECATION")
                                pInfo.versionCode.toLong()
                            }
                        } catch (e: Exception) {
                            0L
                        }

                        // Equal codes count as up to date.
                        if (serverRelease.version_code > currentVersionCode) {
                            updateUrl.value = serverRelease.download_url
                            updateVersion.value = serverRelease.version_name
                            isUpdateDialogVisible.value = true
                        } else {
                            Toast.makeText(
                                getApplication(),
                                "App is up to date",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } else {
                    Toast.makeText(
                        getApplication(),
                        "Failed to check for update",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                Toast.makeText(
                    getApplication(),
                    "Update check error: ${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
            } finally {
                isCheckingUpdate.value = false
            }
        }
    }

    /**
     * Returns early while a scan runs, with Wi-Fi off, or without fine location permission.
     */
    fun scanWifiNetworks() {
        if (isScanningWifi.value) return

        val wifiManager = getApplication<Application>().getSystemService(Context.WIFI_SERVICE) as WifiManager
        if (!wifiManager.isWifiEnabled) {
            Toast.makeText(getApplication(), "WiFi is disabled", Toast.LENGTH_SHORT).show()
            return
        }

        if (ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getApplication(), "Location permission is required to scan for WiFi networks", Toast.LENGTH_LONG).show()
            return
        }

        // The flag is set and the list cleared on the calling thread before the IO work starts;
        // this method never resets isScanningWifi itself.
        isScanningWifi.value = true
        nearbyWifiNetworks.clear()

        // The WifiManager-taking overload runs on the IO dispatcher.
        viewModelScope.launch(Dispatchers.IO) {
            scanWifiNetworks(wifiManager)
        }
    }

    /**
     * Connects over Bluetooth serial, sends a JSON object with SSID and PASSWORD keys, closes the
     * link and reports the send result through onComplete, which runs in viewModelScope. A failed
     * connect reports false without sending.
     */
    fun sendWifiCredentialsViaBluetooth(device: BluetoothDevice, ssid: String, password: String, onComplete: (Boolean) -> Unit) {
        viewModelScope.launch {
            val connected = bluetoothSerialManager.connect(device)
            if (connected) {
                val json = JSONObject()
                    .put("SSID", ssid)
                    .put("PASSWORD", password)
                    .toString()
                // The dialog is closed only after a successful send.
                val sent = bluetoothSerialManager.send(json)
                if (sent) {
                    Toast.makeText(getApplication(), "WiFi credentials sent successfully", Toast.LENGTH_SHORT).show()
                    isEspWifiDialogVisible.value = false
                } else {
                    Toast.makeText(getApplication(), "Failed to send credentials", Toast.LENGTH_SHORT).show()
                }
                bluetoothSerialManager.close()
                onComplete(sent)
            } else {
                // Reading device.name can throw SecurityException when Bluetooth connect
                // permission is missing, so a fixed label is shown instead.
                Toast.makeText(getApplication(), "Failed to connect to ${try { device.name } catch (e: SecurityException) { "Unknown Device" }}", Toast.LENGTH_SHORT).show()
                onComplete(false)
            }
        }
    }

    /**
     * The dialog closes whether or not the download starts.
     */
    fun startUpdate() {
        val updateManager = UpdateManager(getApplication())
        val downloadId = updateManager.downloadAndInstall(updateUrl.value)
        // -1 means no download was started, so progress tracking is skipped.
        if (downloadId != -1L) {
            startProgressTracking(downloadId)
        }
        isUpdateDialogVisible.value = false
    }

    /**
     * The timer service receives CLEAR_TIME; callers also zero timeLeft themselves.
     */
    fun clearTime() {
        val intent = Intent("com.example.jds_client.CLEAR_TIME")
        intent.`package` = getApplication<Application>().packageName
        getApplication<Application>().sendBroadcast(intent)
    }

    /**
     * DevicePolicyManager.reboot is only allowed for the device owner, so ownership is checked
     * first and any exception is logged and shown.
     */
    fun rebootDevice() {
        val context = getApplication<Application>()
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val adminName = ComponentName(context, MyDeviceAdminReceiver::class.java)

        try {
            // Reboot requires Device Owner
            if (dpm.isDeviceOwnerApp(context.packageName)) {
                // adminName points at MyDeviceAdminReceiver, the component passed to the reboot
                // call.
                dpm.reboot(adminName)
            } else {
                Toast.makeText(context, "Reboot requires Device Owner permission", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Log.e("MainViewModel", "Reboot failed", e)
            Toast.makeText(context, "Reboot failed: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Called when power connects or disconnects. In mode 0, whether forced by the flavor or chosen
     * when nothing is forced, it also pauses or resumes the insert-coin UI. Every call
     * re-evaluates deep freeze, which in mode 0 is keyed to power.
     */
    fun onPowerStatusChanged(connected: Boolean) {
        Log.d("MainViewModel", "onPowerStatusChanged: $connected")
        isPowerConnected.value = connected

        // Manual mode (0): forced by the flavor, or selected when the flavor forces none.
        // Only the local state is updated.
        if (flavorConfig.forceMode == 0 || (flavorConfig.forceMode == null && operationMode.intValue == 0)) {
            // Plugging in hides the insert-coin UI and unplugging shows it, with the value saved
            // for restarts.
            if (connected) {
                // Power Connected -> Pause Insert Coin UI
                isInsertCoinActive.value = false
                prefs.edit { putBoolean("is_insert_coin_active", false) }
            } else {
                // Power Disconnected -> Resume Insert Coin UI
                isInsertCoinActive.value = true
                prefs.edit { putBoolean("is_insert_coin_active", true) }
            }
        }

        // Power returning reopens the latch, so the next unplug in mode 0 can clear data again.
        if (connected) {
            isDeepFreezeCleared = false
        }
        checkDeepFreezeTimer()
    }

    /**
     * Losing device owner also turns off settings blocking and deep freeze, both saved, since the
     * deep-freeze trigger requires device owner.
     */
    fun setDeviceOwnerStatus(isOwner: Boolean) {
        isDeviceOwner.value = isOwner
        if (!isOwner) {
            updateSettingsBlocked(false)
            updateDeepFreezeEnabled(false)
        }
        checkDeepFreezeTimer()
    }

    /**
     * Loops for the whole life of viewModelScope, checking the mode on each pass so a mode change
     * takes effect without restarting the loop.
     */
    private fun startConnectionWatchdog() {
        connectionWatchdogJob?.cancel()
        connectionWatchdogJob = viewModelScope.launch {
            while (true) {
                // Only run in MQTT Mode (2)
                if (operationMode.intValue == 2) {
                    // Outside admin mode in mode 2, the service is asked to check its MQTT state
                    // every five seconds.
                    if (!isAdminMode.value) {
                        // Ask Service to check its own status
                        getApplication<Application>().sendBroadcast(Intent("com.example.jds_client.CHECK_MQTT_STATUS").setPackage(getApplication<Application>().packageName))
                    }
                }
                delay(5000) // Check every 5 seconds
            }
        }
    }


    // ── Deep Freeze timer ────────────────────────────────────────────────────────
    private fun checkDeepFreezeTimer() {
        // Mode 0 triggers on power loss, any other mode on an expired timer
        val shouldTrigger = isDeepFreezeEnabled.value && isDeviceOwner.value && !isAdminMode.value &&
            when (operationMode.intValue) {
                // Mode 0 arms deep freeze on lost power and every other mode on time at or below
                // zero, provided the feature is on, the app is device owner and admin mode is off.
                0    -> !isPowerConnected.value
                else -> timeLeft.intValue <= 0
            }

        // When the condition holds and no clear has happened yet, a single job waits one minute,
        // checks again and then broadcasts CLEAR_DATA; for example time reaching 0 at one moment
        // clears data a minute later unless time is added first.
        if (shouldTrigger) {
            // A running job is not restarted, so repeated ticks at zero do not push the minute
            // back.
            if (deepFreezeTimerJob?.isActive == true) return
            // After a clear, the latch stops further clears until added time, power or a mode
            // change reopens it.
            if (isDeepFreezeCleared) return
            deepFreezeTimerJob = viewModelScope.launch {
                // Gives a minute of grace in which added time, plugged power or admin mode can
                // cancel the clear.
                delay(60_000L)
                // The enabled flag is not checked again here because disabling it cancels this job
                // through updateDeepFreezeEnabled.
                val stillTriggered = isDeviceOwner.value && !isAdminMode.value &&
                    when (operationMode.intValue) {
                        0    -> !isPowerConnected.value
                        else -> timeLeft.intValue <= 0
                    }
                if (stillTriggered) {
                    getApplication<Application>().sendBroadcast(Intent("com.example.jds_client.CLEAR_DATA").apply {
                        setPackage(getApplication<Application>().packageName)
                    })
                    // Setting the latch right after the broadcast keeps the next check from
                    // launching a second clear.
                    isDeepFreezeCleared = true
                    Log.d("DeepFreeze", "Deep Freeze triggered. OperationMode=${operationMode.intValue}")
                }
            }
        } else {
            // Any change that breaks the condition cancels a pending clear.
            deepFreezeTimerJob?.cancel()
        }
    }

    // ── Revenue ──────────────────────────────────────────────────────────────────
    fun updateRevenue(amount: Long) {
        // Totals are read from prefs, not from the state fields, and amount is added to the
        // overall sum and today's bucket; for example an amount of 5 with 100 overall and 20 today
        // stores 105 and 25. The day is added to revenue_dates so resetRevenueStats can find its
        // key later.
        val today           = getTodayDateString()
        val newOverallRev   = prefs.getLong("total_revenue_overall", 0L) + amount
        val newDailyRev     = prefs.getLong("revenue_amount_$today",  0L) + amount
        prefs.edit {
            putLong("total_revenue_overall", newOverallRev)
            putLong("revenue_amount_$today", newDailyRev)

            // A copy is taken because the set returned by getStringSet must not be modified.
            val dates = prefs.getStringSet("revenue_dates", mutableSetOf())?.toMutableSet()
                ?: mutableSetOf<String>()
            dates.add(today)
            putStringSet("revenue_dates", dates)
        }

        totalRevenueOverall.value = newOverallRev
        calculateRevenueStats()
    }

    /**
     * Date keys use yyyy-MM-dd in the default time zone, with Locale.US so digits stay ASCII under
     * any device language.
     */
    private fun getTodayDateString(): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    /**
     * Reads today's key for the daily figure, then sums the 7 days ending today for the week and
     * the 30 days ending today for the month; missing days count as 0.
     */
    fun calculateRevenueStats() {
        val today = getTodayDateString()
        dailyRevenue.value = prefs.getLong("revenue_amount_$today", 0L)

        val cal         = Calendar.getInstance()
        val sdf         = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        var weeklyTotal = 0L
        // Each pass formats the calendar date and then steps back one day, so the first key read
        // is today's.
        repeat(7) {
            weeklyTotal += prefs.getLong("revenue_amount_" + sdf.format(cal.time), 0L)
            cal.add(Calendar.DAY_OF_YEAR, -1)
        }
        weeklyRevenue.value = weeklyTotal

        // The calendar is reset to now because the weekly loop moved it back seven days.
        cal.time = Date()
        var monthlyTotal = 0L
        repeat(30) {
            monthlyTotal += prefs.getLong("revenue_amount_" + sdf.format(cal.time), 0L)
            cal.add(Calendar.DAY_OF_YEAR, -1)
        }
        monthlyRevenue.value = monthlyTotal
    }

    /**
     * Zeroes the overall total and removes every per-day key listed in revenue_dates along with
     * the set itself, then recomputes the period figures, which become 0.
     */
    fun resetRevenueStats() {
        val dates = prefs.getStringSet("revenue_dates", emptySet()) ?: emptySet()
        prefs.edit {
            putLong("total_revenue_overall", 0L)
            // Only dates recorded in the set are removed; updateRevenue adds every date it writes.
            dates.forEach {
                remove("revenue_amount_$it")
                remove("revenue_coins_$it")
            }
            remove("total_coins_overall")
            remove("revenue_dates")
        }
        totalRevenueOverall.value = 0L
        calculateRevenueStats()
    }

    // ── Recovery Device ID validation ───────────────────────────────────────────
    fun validateRecoveryDeviceId(inputDeviceId: String): Boolean {
        // A null ANDROID_ID becomes an empty string.
        val actualDeviceId = Settings.Secure.getString(
            getApplication<Application>().contentResolver, Settings.Secure.ANDROID_ID
        ) ?: ""
        // Only the input is trimmed; the comparison is exact and case-sensitive.
        return inputDeviceId.trim() == actualDeviceId
    }

    // ── UPDATE HELPERS ──────────────────────────────────────────────────────────

    fun checkLocalApk() {
        // Looks for the flavor's APK file name in the app-specific external Downloads directory.
        val context = getApplication<Application>()
        val fileName = flavorConfig.apkFileName
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)
        if (file.exists()) {
            isApkFound.value = true
            updateStatusMessage.value = "APK found and ready to install."
        } else {
            isApkFound.value = false
            updateStatusMessage.value = "APK not found. Please download it first."
        }
    }

    /**
     * Tracks one DownloadManager download by polling its row every second on the IO dispatcher,
     * pushing progress and the final status to Main.
     */
    fun startProgressTracking(id: Long) {
        if (id == -1L) return
        downloadId.value = id
        isDownloading.value = true
        downloadProgress.floatValue = 0f

        // Polls DownloadManager once per second until the download finishes or disappears
        viewModelScope.launch(Dispatchers.IO) {
            // The loop ends when the download succeeds, fails or its row disappears.
            var downloading = true
            val dm = getApplication<Application>().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            while (downloading) {
                val query = DownloadManager.Query().setFilterById(id)
                val cursor = dm.query(query)
                // A missing cursor or row means the download was removed, which stops tracking
                // through stopDownloading.
                if (cursor != null && cursor.moveToFirst()) {
                    val bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    // The total size is not positive until it is known, so progress is skipped
                    // then; for example 2,500,000 of 10,000,000 bytes reports 0.25.
                    if (bytesTotal > 0) {
                        val progress = bytesDownloaded.toFloat() / bytesTotal
                        withContext(Dispatchers.Main) {
                            updateDownloadProgress(progress)
                        }
                    }

                    val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                    // Paused, pending and running states keep the loop going.
                    if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                        downloading = false
                        withContext(Dispatchers.Main) {
                            onDownloadFinished(status)
                        }
                    }
                } else {
                    // No row was found for this ID.
                    downloading = false
                    withContext(Dispatchers.Main) {
                        stopDownloading()
                    }
                }
                // The cursor is closed on every pass before the one-second wait.
                cursor?.close()
                delay(1000)
            }
        }
    }

    /**
     * Hands an existing local APK to UpdateManager; otherwise the not-found state is set, the same
     * as checkLocalApk would set.
     */
    fun installLocalApk() {
        val context = getApplication<Application>()
        val fileName = flavorConfig.apkFileName
        val file = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName)
        if (file.exists()) {
            UpdateManager(context).installApk(file)
        } else {
            updateStatusMessage.value = "APK not found. Please download it first."
            isApkFound.value = false
        }
    }
}
