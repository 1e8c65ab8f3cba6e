package com.alrevel.device_rental

import android.app.Application
import android.content.SharedPreferences
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.AndroidViewModel
import com.alrevel.device_rental.bluetooth.BluetoothSerialManager
import kotlinx.coroutines.Job

/**
 * Every observable field is Compose snapshot state, so a composable that reads one recomposes when
 * it changes. Fields declared without an initializer must be assigned in an init block before any
 * use.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Declared without an initializer, so Kotlin requires assignment during construction.
     */
    private val prefs: SharedPreferences
    private val flavorConfig: FlavorConfig

    var timeLeft by mutableIntStateOf(0)
    /**
     * The reference is kept so the running job can be cancelled; null means no job has been
     * assigned.
     */
    private var countdownJob: Job? = null

    private var isActivated by mutableStateOf(false)
    private var activatedLicense by mutableStateOf("")
    private var isAdminMode by mutableStateOf(false)
    private var isMqttConnected by mutableStateOf(false)
    private var isPowerConnected by mutableStateOf(false)
    private var isInsertCoinActive by mutableStateOf(false)
    private var isDeviceOwner by mutableStateOf(false)

    private var isExternalTimerEnabled by mutableStateOf(false)
    private var isExternalTimerActive by mutableStateOf(false)
    private var connectionWatchdogJob: Job? = null

    private var isSettingsBlockedDialogVisible by mutableStateOf(false)
    private var isAddCoinDialogVisible by mutableStateOf(false)
    private var isCoinslotBusyDialogVisible by mutableStateOf(false)

    private var isAccountDialogVisible by mutableStateOf(false)
    private var isAppDialogVisible by mutableStateOf(false)
    private var isChangePasswordDialogVisible by mutableStateOf(false)
    private var isWaitTimeDialogVisible by mutableStateOf(false)
    private var isRatesDialogVisible by mutableStateOf(false)
    private var isActivationDialogVisible by mutableStateOf(false)
    private var isMqttDialogVisible by mutableStateOf(false)
    private var isChargeProtectionDialogVisible by mutableStateOf(false)
    private var isDeepFreezeDialogVisible by mutableStateOf(false)
    private var isUpdateDialogVisible by mutableStateOf(false)
    private var isColorPickerDialogVisible by mutableStateOf(false)
    private var isRebootConfirmationVisible by mutableStateOf(false)
    private var isCategoryDialogVisible by mutableStateOf(false)
    private var isRecoveryDialogVisible by mutableStateOf(false)

    /**
     * Held as a state object rather than delegated, so callers read and write it through
     * floatValue.
     */
    private var downloadProgress = mutableFloatStateOf(0f)
    private var isDownloading = mutableStateOf(false)
    private var downloadId = mutableStateOf(0L)
    private var lastInteractionTime by mutableStateOf(0L)

    private val initialCategories = listOf<String>()
    private var appCategories = mutableStateOf(listOf<String>())
    /**
     * A snapshot map, so putting or removing an entry triggers recomposition without replacing the
     * map.
     */
    private var appCategoryMapping = mutableStateMapOf<String, String>()

    // Insert Coin State
    var addCoinTimer by mutableIntStateOf(15)
    private var isCountdownStarted by mutableStateOf(false)
    private var isRequestingCoins by mutableStateOf(false)
    private var pendingMinutes by mutableIntStateOf(0)
    private var pendingCoins by mutableIntStateOf(0)

    // License State
    private var isLoggingIn by mutableStateOf(false)
    private var loginUsername by mutableStateOf("")
    private var loginPassword by mutableStateOf("")

    // App Management State
    var pinnedApps by mutableStateOf<List<AppInfo>>(emptyList())

    private var installedApps = mutableStateOf<List<AppInfo>>(emptyList())
    private var deepFreezeApps = mutableStateOf<List<AppInfo>>(emptyList())
    private var isDeepFreezeEnabled = mutableStateOf(false)
    private var isAutoRedirectEnabled = mutableStateOf(false)

    // Operation Mode
    private var operationMode = mutableIntStateOf(OPERATION_MODE_BASIC)

    /**
     * Recomputed only when operationMode changes. Readers recompose only when the result flips,
     * not on every write to operationMode.
     */
    val isBasicMode by derivedStateOf { operationMode.intValue == OPERATION_MODE_BASIC }
    val isDualMode by derivedStateOf { operationMode.intValue == OPERATION_MODE_DUAL }

    /**
     * Defaults give a 20 to 100 percent window, with min below max.
     */
    private var chargeMinPercent = mutableIntStateOf(20)
    private var chargeMaxPercent = mutableIntStateOf(100)

    private var isSettingsBlocked by mutableStateOf(false)
    private var isNetworkLocked by mutableStateOf(false)
    private var lockedSsid by mutableStateOf("")
    private var isNetworkLockdownActive by mutableStateOf(false)
    private var isVolumeLocked by mutableStateOf(false)
    private var lockedVolumeLevel = mutableIntStateOf(50)
    private var adminPassword by mutableStateOf("")
    private var isFloatingTimerEnabled by mutableStateOf(false)
    private var isBasicIndicatorEnabled by mutableStateOf(false)
    /**
     * Default overlay size 34 at position (100, 100).
     */
    private var floatingTimerSize = mutableIntStateOf(34)
    private var floatingTimerX = mutableIntStateOf(100)
    private var floatingTimerY = mutableIntStateOf(100)

    // Customization State
    private var wallpaperUri = mutableStateOf("")
    private var wallpaperType = mutableStateOf("solid_color")

    var insertCoinVerticalUri = mutableStateOf("")
    var insertCoinVerticalType = mutableStateOf("solid_color")
    var insertCoinHorizontalUri = mutableStateOf("")
    var insertCoinHorizontalType = mutableStateOf("solid_color")
    var homeWallpaperUri = mutableStateOf("")
    var homeWallpaperVerticalUri = mutableStateOf("")
    var homeWallpaperHorizontalUri = mutableStateOf("")

    private var pinnedAppTextColor = mutableStateOf(Color.White)

    private var rate1 = mutableIntStateOf(20)
    private var rate5 = mutableIntStateOf(80)
    private var rate10 = mutableIntStateOf(120)
    private var rate20 = mutableIntStateOf(180)
    private var coinWaitTime = mutableIntStateOf(15)
    private var centralizedMqttServer = mutableStateOf("")
    private var centralizedMqttPort = mutableStateOf("")
    private var centralizedMqttDeviceId = mutableStateOf("")
    private var chargeMqttServer = mutableStateOf("")
    private var chargeMqttPort = mutableStateOf("")
    private var chargeMqttDeviceId = mutableStateOf("")

    // MQTT connection settings for the current operation mode
    private val mqttServer by derivedStateOf {
        if (operationMode.intValue == OPERATION_MODE_DUAL) centralizedMqttServer.value else centralizedMqttServer.value
    }
    private val mqttPort by derivedStateOf {
        if (operationMode.intValue == OPERATION_MODE_DUAL) centralizedMqttPort.value else centralizedMqttPort.value
    }
    private val mqttDeviceId by derivedStateOf {
        if (operationMode.intValue == OPERATION_MODE_DUAL) centralizedMqttDeviceId.value else centralizedMqttDeviceId.value
    }

    /**
     * The val fixes the state holder, while its value still changes.
     */
    private val isPrimaryMqttConnected = mutableStateOf(false)
    private val isChargeMqttConnected = mutableStateOf(false)

    private var accountUsername = mutableStateOf("")
    private var accountPassword = mutableStateOf("")
    /**
     * True as soon as accountUsername is non-empty; the password is not consulted. Clearing the
     * username makes this false.
     */
    private val isAccountLoggedIn by derivedStateOf { accountUsername.value.isNotEmpty() }
    private var isEspWifiDialogVisible = mutableStateOf(false)
    /**
     * Adding or removing entries recomposes readers without assigning a new list.
     */
    private val nearbyWifiNetworks = mutableStateListOf<String>()
    private var isScanningWifi = mutableStateOf(false)

    private val bluetoothSerialManager: BluetoothSerialManager

    private var totalRevenueOverall = mutableStateOf(0L)

    private var isIgnoringBatteryOptimizations = mutableStateOf(false)

    private var dailyRevenue = mutableStateOf(0L)
    private var weeklyRevenue = mutableStateOf(0L)
    private var monthlyRevenue = mutableStateOf(0L)

    private var updateUrl = mutableStateOf("")
    private var updateVersion = mutableStateOf("")
    private var isCheckingUpdate = mutableStateOf(false)
    private var isApkFound = mutableStateOf(false)
    private var updateStatusMessage = mutableStateOf("")

    private var statusJob: Job? = null
    private var deepFreezeTimerJob: Job? = null
    /**
     * A plain field rather than snapshot state, so changing it never triggers recomposition.
     */
    private var isDeepFreezeCleared = false

    private val networkCallback: MainViewModelNetworkCallback
}
