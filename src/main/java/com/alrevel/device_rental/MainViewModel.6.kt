package com.alrevel.device_rental

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

/**
 * UI state lives in Compose state objects and is persisted in SharedPreferences. Every lateinit
 * field must be assigned before any method here runs, or the access throws
 * UninitializedPropertyAccessException.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var prefs: SharedPreferences

    private lateinit var flavorConfig: FlavorConfig

    private lateinit var isActivated: MutableState<Boolean>
    private lateinit var activatedLicense: MutableState<String>


    private lateinit var isAddCoinDialogVisible: MutableState<Boolean>
    private lateinit var addCoinTimer: MutableIntState
    private lateinit var isCountdownStarted: MutableState<Boolean>
    private lateinit var isRequestingCoins: MutableState<Boolean>
    private lateinit var pendingMinutes: MutableIntState
    private lateinit var pendingCoins: MutableIntState

    private lateinit var operationMode: MutableIntState
    private lateinit var chargeMinPercent: MutableIntState
    private lateinit var chargeMaxPercent: MutableIntState

    private lateinit var centralizedMqttServer: MutableState<String>
    private lateinit var centralizedMqttPort: MutableState<String>
    private lateinit var centralizedMqttDeviceId: MutableState<String>

    private lateinit var chargeMqttServer: MutableState<String>
    private lateinit var chargeMqttPort: MutableState<String>
    private lateinit var chargeMqttDeviceId: MutableState<String>

    private lateinit var mqttServer: State<String>
    private lateinit var mqttDeviceId: State<String>

    private var isDeepFreezeCleared = false

    private lateinit var isIgnoringBatteryOptimizations: MutableState<Boolean>

    fun checkBatteryOptimizations() {
        val pm =
            getApplication<Application>().getSystemService(Context.POWER_SERVICE) as PowerManager
        isIgnoringBatteryOptimizations.value =
            pm.isIgnoringBatteryOptimizations(getApplication<Application>().packageName)
    }

    fun requestIgnoreBatteryOptimizations() {
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:${getApplication<Application>().packageName}")
            // Required because the activity is started from the Application context, not an
            // Activity; without the flag Android refuses to start it.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        getApplication<Application>().startActivity(intent)
    }

    fun verifyLicense(licenseKey: String) {
        val androidId = Settings.Secure.getString(
            getApplication<Application>().contentResolver,
            Settings.Secure.ANDROID_ID
        )
        viewModelScope.launch {
            checkLicense(licenseKey, androidId, this@MainViewModel)
        }
    }

    private fun scheduleLicenseCheck() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        // Runs every 12 hours, and only while a network connection is available.
        val request = PeriodicWorkRequestBuilder<LicenseWorker>(
            12,
            TimeUnit.HOURS
        )
            .setConstraints(constraints)
            .build()
        WorkManager.getInstance(getApplication<Application>()).enqueueUniquePeriodicWork(
            "LicenseCheckWork",
            ExistingPeriodicWorkPolicy.UPDATE,
            request
        )
    }

    private fun scheduleWatchdog() {
        // 15 minutes is the shortest interval WorkManager accepts for periodic work.
        val request = PeriodicWorkRequestBuilder<WatchdogWorker>(
            15,
            TimeUnit.MINUTES
        ).build()
        WorkManager.getInstance(getApplication<Application>()).enqueueUniquePeriodicWork(
            "ServiceWatchdog",
            ExistingPeriodicWorkPolicy.KEEP,
            request
        )
    }

    fun triggerManualAddFlow() {
        // Without a server or device id there is nowhere to send the request, so the dialog state
        // is left unchanged.
        if (mqttServer.value.isEmpty() || mqttDeviceId.value.isEmpty()) {
            Toast.makeText(getApplication<Application>(), "MQTT not configured", Toast.LENGTH_SHORT)
                .show()
            return
        }

        // Reset all add coin dialog state before making the request
        pendingMinutes.intValue = 0
        pendingCoins.intValue = 0
        isAddCoinDialogVisible.value = true
        isCountdownStarted.value = false
        isRequestingCoins.value = true
        addCoinTimer.intValue = 0

        // Listening starts before the request is published, so a quick reply is not sent before
        // the listener is told to start.
        getApplication<Application>().sendBroadcast(
            Intent("com.example.jds_client.START_COIN_LISTENING").setPackage(
                getApplication<Application>().packageName
            )
        )

        val intent = Intent("com.example.jds_client.PUBLISH_MQTT").apply {
            putExtra("topic", "coins/request")
            putExtra("payload", mqttDeviceId.value)
            // Restricts delivery to receivers inside this app.
            setPackage(getApplication<Application>().packageName)
        }
        getApplication<Application>().sendBroadcast(intent)
    }


    fun onLicenseDeactivated() {
        isActivated.value = false
        activatedLicense.value = ""
        getApplication<Application>().sendBroadcast(Intent("com.example.jds_client.RELOAD_PINNED_APPS"))
    }

    fun loadPinnedApps() {
        viewModelScope.launch(Dispatchers.IO) {
            // Packages that no longer resolve are dropped from the loaded list but stay in the
            // stored set.
            val pinnedPackageNames = prefs.getStringSet("pinned_packages", emptySet()) ?: emptySet()
            val pm = getApplication<Application>().packageManager

            val loadedApps = pinnedPackageNames.mapNotNull { pkg ->
                try {
                    val appInfo = pm.getApplicationInfo(pkg, PackageManager.MATCH_UNINSTALLED_PACKAGES)
                    val category = appCategoryMapping[pkg] ?: ""
                    AppInfo(
                        label = pm.getApplicationLabel(appInfo).toString(),
                        packageName = pkg,
                        category = category
                    )
                } catch (e: Exception) {
                    null
                }
            }
            
            // The results are applied on the main thread because they feed UI state.
            withContext(Dispatchers.Main) {
                applyPinnedApps(loadedApps)
            }
        }
    }
    
    fun loadDeepFreezeApps() {
        viewModelScope.launch(Dispatchers.IO) {
            val frozenPackageNames = prefs.getStringSet("deep_freeze_packages", emptySet()) ?: emptySet()
            val pm = getApplication<Application>().packageManager

            val loadedApps = frozenPackageNames.mapNotNull { pkg ->
                try {
                    val appInfo = pm.getApplicationInfo(pkg, PackageManager.MATCH_UNINSTALLED_PACKAGES)
                    AppInfo(
                        label = pm.getApplicationLabel(appInfo).toString(),
                        packageName = pkg
                    )
                } catch (e: Exception) {
                    null
                }
            }
            
            withContext(Dispatchers.Main) {
                applyDeepFreezeApps(loadedApps)
            }
        }
    }

    fun fetchInstalledApps() {
        viewModelScope.launch(Dispatchers.IO) {
            val pm = getApplication<Application>().packageManager
            // Only apps with a launcher activity are listed. A package with several launcher
            // activities appears once per activity.
            val mainIntent = Intent(Intent.ACTION_MAIN, null).apply {
                addCategory(Intent.CATEGORY_LAUNCHER)
            }
            val resolvedInfos = pm.queryIntentActivities(mainIntent, 0)
            
            val apps = resolvedInfos.map { app ->
                val pkg = app.activityInfo.packageName
                val category = appCategoryMapping[pkg] ?: ""
                AppInfo(
                    label = app.loadLabel(pm).toString(),
                    packageName = pkg,
                    category = category
                )
            }.sortedBy { it.label }
            
            withContext(Dispatchers.Main) {
                applyInstalledApps(apps)
            }
        }
    }

    fun savePinnedApps(packages: Set<String>) {
        // The in-memory preferences update before the asynchronous write finishes, so the reload
        // right after sees the new set.
        prefs.edit { putStringSet("pinned_packages", packages) }
        loadPinnedApps()
    }

    fun saveDeepFreezeApps(packages: Set<String>) {
        prefs.edit { putStringSet("deep_freeze_packages", packages) }
        loadDeepFreezeApps()
    }

    fun setOperationMode(mode: Int) {
        // Prevent mode changes if forced by build flavor
        if (flavorConfig.forceMode != null) {
            return
        }
        
        operationMode.intValue = mode
        prefs.edit {
            putInt("operation_mode", mode)
            putBoolean("basic_mode", mode == 0)
            // Modes 1 and 3 share the centralized broker settings, and mode 2 uses the charge
            // ones. Any other mode leaves the stored MQTT keys as they were.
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
        isDeepFreezeCleared = false
        checkDeepFreezeTimer()
    }

    /**
     * Values are stored as given with no range or ordering check, e.g. min 20 and max 80.
     */
    fun updateChargeProtectionSettings(min: Int, max: Int) {
        chargeMinPercent.intValue = min
        chargeMaxPercent.intValue = max
        prefs.edit {
            putInt("charge_min_percent", min)
            putInt("charge_max_percent", max)
        }
    }
}
