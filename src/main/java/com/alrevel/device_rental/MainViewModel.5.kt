package com.alrevel.device_rental

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    lateinit var prefs: SharedPreferences

    private var isDeepFreezeCleared = false
    var timeLeft = mutableIntStateOf(0)
    var isAdminMode = mutableStateOf(false)
    var isInsertCoinActive = mutableStateOf(false)
    var isExternalTimerEnabled = mutableStateOf(false)

    var isAddCoinDialogVisible = mutableStateOf(false)
    var isCoinslotBusyDialogVisible = mutableStateOf(false)
    var isAccountDialogVisible = mutableStateOf(false)
    var addCoinTimer = mutableIntStateOf(30)
    var isCountdownStarted = mutableStateOf(false)
    var isRequestingCoins = mutableStateOf(false) // Request sent, waiting for server validation
    var pendingMinutes = mutableIntStateOf(0)
    var pendingCoins = mutableIntStateOf(0)
    var isLoggingIn = mutableStateOf(false)
    var loginUsername = mutableStateOf("")
    var loginPassword = mutableStateOf("")
    var operationMode = mutableIntStateOf(1)
    var isNetworkLocked = mutableStateOf(false)
    var lockedSsid = mutableStateOf("")
    var isNetworkLockdownActive = mutableStateOf(false)
    var rate1 = mutableIntStateOf(1)
    var rate5 = mutableIntStateOf(5)
    var rate10 = mutableIntStateOf(10)
    var rate20 = mutableIntStateOf(20)
    var coinWaitTime = mutableIntStateOf(30)
    var accountUsername = mutableStateOf("")
    var accountPassword = mutableStateOf("")

    // Online Update State
    var isApkFound = mutableStateOf(false)
    var updateStatusMessage = mutableStateOf("")
    private var statusJob: Job? = null
    private var countdownJob: Job? = null

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(
            network: Network,
            networkCapabilities: NetworkCapabilities
        ) {
            if (!isNetworkLocked.value || isAdminMode.value) return

            val isWifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            var currentSsid = ""
            if (isWifi) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val wifiInfo = networkCapabilities.transportInfo as? WifiInfo
                    currentSsid = wifiInfo?.ssid?.replace("\"", "") ?: ""
                }

                if (currentSsid.isEmpty() || currentSsid == "<unknown ssid>") {
                    val wifiManager = getApplication<Application>().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    currentSsid = wifiManager.connectionInfo.ssid?.replace("\"", "") ?: ""
                }
            }

            if (currentSsid == lockedSsid.value && isWifi) {
                // Network restored: clear the active state and broadcast to hide the overlay.
                if (isNetworkLockdownActive.value) {
                    isNetworkLockdownActive.value = false
                    prefs.edit { putBoolean("network_lockdown_active", false) }
                    getApplication<Application>().sendBroadcast(Intent("com.example.jds_client.HIDE_NETWORK_LOCKED_OVERLAY").setPackage(getApplication<Application>().packageName))
                }
            } else {
                triggerNetworkLockdown()
            }
        }
    }

    private fun checkNetworkLockdown() {
        // Do not check network if we are in Admin mode or if network lock is not enabled
        if (!isNetworkLocked.value || isAdminMode.value) return

        val cm = getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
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

    override fun onCleared() {
        super.onCleared()
        val cm = getApplication<Application>().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.unregisterNetworkCallback(networkCallback)
    }

    fun onTimeTick(newTime: Int) {
        val isExternalMode = isExternalTimerEnabled.value
        val isCoinSlotMode = operationMode.intValue == 3

        if (isExternalMode && !isCoinSlotMode) {
            return // Ignore external ticks if external mode is active but coin slot is OFF
        }

        // If local time was > 0 and now is 0 or less, trigger reset
        if (timeLeft.intValue > 0 && newTime <= 0) {
            resetIdleTimer()
        }
        timeLeft.intValue = newTime

        // Reset deep freeze flag when time is added
        if (newTime > 0) {
            isDeepFreezeCleared = false
        }

        checkDeepFreezeTimer()
    }

    fun onCoinInserted(coins: Int, isAutomatic: Boolean = false) {
        Log.d("MainViewModel", "onCoinInserted: $coins coins received (auto=$isAutomatic)")

        // Clear the "insert coin active" flag when coins are received in modes 2 or 3
        if (operationMode.intValue == 2 || (operationMode.intValue == 3 && !isAddCoinDialogVisible.value)) {
            isInsertCoinActive.value = false
            prefs.edit { putBoolean("is_insert_coin_active", false) }
        }

        if (operationMode.intValue != 2) {
            updateRevenue(coins.toLong())
        }

        if (!isAddCoinDialogVisible.value || isAutomatic) return

        isRequestingCoins.value = false // Success

        pendingCoins.intValue += coins

        // Accumulate totalCoins instead of resetting to the single 'coins'
        val totalCoins = pendingCoins.intValue

        if (!isCountdownStarted.value) {
            startAddCoinCountdown()
        }

        // Always refresh the wait timer to let the user continue inserting
        pendingMinutes.intValue = if (operationMode.intValue != 2) {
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
        addCoinTimer.intValue = coinWaitTime.intValue
    }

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
                    statusJob = viewModelScope.launch {
                        delay(1000)

                        // Start only if the dialog is still open or no time is left
                        if (isAddCoinDialogVisible.value || timeLeft.intValue <= 0) {
                            startAddCoinCountdown()
                        }
                    }
                }
            } else {
                isRequestingCoins.value = false
                isCountdownStarted.value = false
                isAddCoinDialogVisible.value = false
                getApplication<Application>().sendBroadcast(Intent("com.example.jds_client.STOP_COIN_LISTENING").setPackage(getApplication<Application>().packageName))
            }
        }
    }

    private fun startAddCoinCountdown() {
        // Instantly flip the visual UI cycle into a "Tracking Money" interface
        isCountdownStarted.value = true
        isRequestingCoins.value = false // Request no longer pending

        countdownJob?.cancel()
        countdownJob = viewModelScope.launch {
            getApplication<Application>().sendBroadcast(Intent("com.example.jds_client.START_COIN_LISTENING").setPackage(getApplication<Application>().packageName))
            try {
                // Reset the timer to the coin wait time; the pending amount stays
                addCoinTimer.intValue = coinWaitTime.intValue

                while (addCoinTimer.intValue > 0 && isCountdownStarted.value && isAddCoinDialogVisible.value) {
                    delay(1000)
                    addCoinTimer.intValue--
                }
                if (addCoinTimer.intValue == 0) {
                    finalizeAddCoin()
                }
            } finally {
                if (isCountdownStarted.value) {
                    isCountdownStarted.value = false
                    getApplication<Application>().sendBroadcast(Intent("com.example.jds_client.STOP_COIN_LISTENING").setPackage(getApplication<Application>().packageName))
                }
            }
        }
    }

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

    fun onCoinStatusReceived(status: String) {
        if (!isRequestingCoins.value) return

        // If the user inserted coins, this status becomes meaningless immediately
        if (isCountdownStarted.value) return

        isRequestingCoins.value = false // Response received
        if (status == "coinslot busy") {
            statusJob?.cancel()
            isCountdownStarted.value = false
            isAddCoinDialogVisible.value = false
            isCoinslotBusyDialogVisible.value = true
            getApplication<Application>().sendBroadcast(Intent("com.example.jds_client.STOP_COIN_LISTENING").setPackage(getApplication<Application>().packageName))
        }
    }

    fun onAccountTimeReceived(timeInSeconds: Int, topic: String) {
        // Stale response protection
        val currentTopic = "time/${accountUsername.value}/${accountPassword.value}"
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
                putExtra("minutes", mins)
                putExtra("seconds", secs)
                setPackage(getApplication<Application>().packageName)
            }
            getApplication<Application>().sendBroadcast(addIntent)

            prefs.edit {
                putString("account_username", accountUsername.value)
                    .putString("account_password", accountPassword.value)
            }

            // Refresh the session for the new credentials
            refreshSession()

            val msg = if (mins > 0 && secs > 0) "$mins min $secs sec" else if (mins > 0) "$mins minutes" else "$secs seconds"
        } else {
            Toast.makeText(getApplication(), "account has no time", Toast.LENGTH_SHORT).show()
            loginUsername.value = ""
            loginPassword.value = ""
        }
    }

}
