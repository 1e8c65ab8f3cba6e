package com.alrevel.device_rental

import android.app.Application
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel

// Holds the observable UI state for dialogs, downloads, coin handling, login and app lists,
// the idle timer reset, and the derived basic and dual mode states.
class MainViewModel(application: Application) : AndroidViewModel(application) {
    val flavorConfig: FlavorConfig = FlavorConfigFactory.get()

    var timeLeft: MutableIntState = mutableIntStateOf(0)
    var isActivated = mutableStateOf(false)
    var activatedLicense = mutableStateOf("")
    var isAdminMode = mutableStateOf(false)
    var isMqttConnected = mutableStateOf(false)
    var isPowerConnected = mutableStateOf(false)
    var isInsertCoinActive = mutableStateOf(false)
    var isDeviceOwner = mutableStateOf(false)
    var isExternalTimerEnabled = mutableStateOf(false)
    var isExternalTimerActive = mutableStateOf(false)
    var isSettingsBlockedDialogVisible = mutableStateOf(false)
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
    var downloadProgress: MutableFloatState = mutableFloatStateOf(0f)
    var isDownloading = mutableStateOf(false)
    var downloadId = mutableStateOf(-1L)
    /**
     * Idle time counts from ViewModel creation until the first resetIdleTimer call.
     */
    var lastInteractionTime = mutableStateOf(System.currentTimeMillis())
    val initialCategories: List<String> = emptyList()
    var appCategories: MutableState<List<String>> = mutableStateOf(initialCategories)
    var appCategoryMapping: SnapshotStateMap<String, String> = mutableStateMapOf<String, String>()
    /**
     * Kotlin runs property initializers in declaration order, so flavorConfig must stay declared
     * above this line. The countdown's starting value is read once, at construction.
     */
    var addCoinTimer = mutableIntStateOf(flavorConfig.addCoinCountdown)
    var isCountdownStarted = mutableStateOf(false)
    var isRequestingCoins = mutableStateOf(false)
    var pendingMinutes = mutableIntStateOf(0)
    var pendingCoins = mutableIntStateOf(0)
    var isLoggingIn = mutableStateOf(false)
    var loginUsername = mutableStateOf("")
    var loginPassword = mutableStateOf("")
    var pinnedApps = mutableStateOf(emptyList<AppInfo>())
    var installedApps = mutableStateOf(emptyList<AppInfo>())
    var deepFreezeApps = mutableStateOf(emptyList<AppInfo>())
    /**
     * This is a plain Boolean, not Compose state, so changing it triggers no recomposition.
     */
    var isDeepFreezeCleared = false
    var isDeepFreezeEnabled = mutableStateOf(false)
    var isAutoRedirectEnabled = mutableStateOf(true)
    var operationMode = mutableIntStateOf(0)

    // Operation mode 0 is basic mode, 3 is dual mode
    var isBasicMode: State<Boolean> = derivedStateOf { operationMode.intValue == 0 }
    /**
     * Any operationMode value other than 0 or 3 leaves both isBasicMode and isDualMode false. Both
     * recompute only when operationMode.intValue changes.
     */
    val isDualMode = derivedStateOf { operationMode.intValue == 3 }

    /**
     * Stores wall-clock milliseconds, so the stored time shifts if the system clock is changed.
     */
    fun resetIdleTimer() {
        lastInteractionTime.value = System.currentTimeMillis()
    }
}
