package com.alrevel.device_rental

import android.Manifest
import android.app.Application
import android.app.admin.DevicePolicyManager
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alrevel.device_rental.bluetooth.BluetoothSerialManager
import com.alrevel.device_rental.network.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val prefs: SharedPreferences =
        application.getSharedPreferences(application.packageName + "_preferences", Context.MODE_PRIVATE)
    val flavorConfig = FlavorConfig()

    var isAdminMode = mutableStateOf(false)

    var isInsertCoinActive = mutableStateOf(false)
    var isPowerConnected = mutableStateOf(false)

    var isDeviceOwner = mutableStateOf(false)

    var operationMode = mutableIntStateOf(0)

    // Update State
    var isUpdateDialogVisible = mutableStateOf(false)
    var updateUrl = mutableStateOf("")

    // ESP Configuration State
    var isEspWifiDialogVisible = mutableStateOf(false)
    val nearbyWifiNetworks = mutableStateListOf<String>()
    var isScanningWifi = mutableStateOf(false)

    // Update Check State
    var isCheckingUpdate = mutableStateOf(false)

    private var connectionWatchdogJob: Job? = null

    val bluetoothSerialManager = com.alrevel.device_rental.bluetooth.BluetoothSerialManager(application)

    private var isDeepFreezeCleared = false

    fun checkForUpdate() {
        isCheckingUpdate.value = true
        viewModelScope.launch {
            try {
                // The manifest is expected next to the APK, e.g. ".../app.apk" becomes
                // ".../app.json"; every ".apk" in the URL is replaced.
                val jsonUrl = flavorConfig.updateUrl.replace(".apk", ".json")

                val response = RetrofitClient.getInstance().getUpdateInfo(jsonUrl)

                if (response.isSuccessful) {
                    val serverRelease = response.body()
                    // A successful response with an empty body shows no message; the finally block
                    // still clears the checking flag.
                    if (serverRelease != null) {
                        // Falls back to 0 when the installed version cannot be read
                        val currentVersionCode = try {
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

                        // With the fallback of 0 any server version_code of 1 or more opens the
                        // dialog; an equal code counts as up to date.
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

    fun scanWifiNetworks() {
        // Ignores taps while a scan is running so two scans never fill the list at once.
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

        isScanningWifi.value = true
        // Old results are dropped before scanning, so the list stays empty until this scan
        // returns.
        nearbyWifiNetworks.clear()

        viewModelScope.launch(Dispatchers.IO) {
            try {
                @Suppress("DEPRECATION")
                wifiManager.startScan()
                // startScan returns before the scan finishes, so this reads whatever results the
                // system holds at that moment, possibly from an earlier scan.
                val ssids = wifiManager.scanResults
                    .map { it.SSID }
                    .filter { it.isNotEmpty() }
                    .distinct()
                // The snapshot list feeds Compose and is changed on the main thread.
                withContext(Dispatchers.Main) {
                    nearbyWifiNetworks.addAll(ssids)
                }
            } catch (e: SecurityException) {
                Log.e("MainViewModel", "WiFi scan failed", e)
            } finally {
                isScanningWifi.value = false
            }
        }
    }

    fun sendWifiCredentialsViaBluetooth(device: BluetoothDevice, ssid: String, password: String, onComplete: (Boolean) -> Unit) {
        viewModelScope.launch {
            val connected = bluetoothSerialManager.connect(device)
            if (connected) {
                // Produces one object such as {"SSID":"Home","PASSWORD":"pw"}; JSONObject escapes
                // quotes in either value.
                val json = JSONObject()
                    .put("SSID", ssid)
                    .put("PASSWORD", password)
                    .toString()
                val sent = bluetoothSerialManager.send(json)
                if (sent) {
                    Toast.makeText(getApplication(), "WiFi credentials sent successfully", Toast.LENGTH_SHORT).show()
                    // The dialog stays open on failure so the user can retry.
                    isEspWifiDialogVisible.value = false
                } else {
                    Toast.makeText(getApplication(), "Failed to send credentials", Toast.LENGTH_SHORT).show()
                }
                // The socket is closed after every attempt, whether or not the send worked; the
                // caller hears the result only after closing.
                bluetoothSerialManager.close()
                onComplete(sent)
            } else {
                // Reading the device name can throw SecurityException when Bluetooth permission is
                // missing, so a fixed label is shown instead.
                Toast.makeText(getApplication(), "Failed to connect to ${try { device.name } catch (e: SecurityException) { "Unknown Device" }}", Toast.LENGTH_SHORT).show()
                onComplete(false)
            }
        }
    }

    fun startUpdate() {
        val updateManager = UpdateManager(getApplication())
        val downloadId = updateManager.downloadAndInstall(updateUrl.value)
        // -1 means no download was queued; the dialog closes either way.
        if (downloadId != -1L) {
            startProgressTracking(downloadId)
        }
        isUpdateDialogVisible.value = false
    }

    fun clearTime() {
        val intent = Intent("com.example.jds_client.CLEAR_TIME")
        // Setting the package keeps the broadcast inside this app.
        intent.`package` = getApplication<Application>().packageName
        getApplication<Application>().sendBroadcast(intent)
    }

    fun rebootDevice() {
        val context = getApplication<Application>()
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val adminName = ComponentName(context, MyDeviceAdminReceiver::class.java)

        try {
            // Reboot requires Device Owner
            if (dpm.isDeviceOwnerApp(context.packageName)) {
                dpm.reboot(adminName)
            } else {
                Toast.makeText(context, "Reboot requires Device Owner permission", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Log.e("MainViewModel", "Reboot failed", e)
            Toast.makeText(context, "Reboot failed: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }

    fun onPowerStatusChanged(connected: Boolean) {
        Log.d("MainViewModel", "onPowerStatusChanged: $connected")
        isPowerConnected.value = connected

        // Manual mode (0): forced by the flavor, or selected when the flavor forces none.
        // Only the local state is updated.
        if (flavorConfig.forceMode == 0 || (flavorConfig.forceMode == null && operationMode.intValue == 0)) {
            if (connected) {
                // Power Connected -> Pause Insert Coin UI
                isInsertCoinActive.value = false
                // Persisted so the insert-coin state is restored after a restart.
                prefs.edit { putBoolean("is_insert_coin_active", false) }
            } else {
                // Power Disconnected -> Resume Insert Coin UI
                isInsertCoinActive.value = true
                prefs.edit { putBoolean("is_insert_coin_active", true) }
            }
        }

        // Plugging power in resets the cleared flag before the timer check runs; unplugging keeps
        // its current value.
        if (connected) {
            isDeepFreezeCleared = false
        }
        checkDeepFreezeTimer()
    }

    fun setDeviceOwnerStatus(isOwner: Boolean) {
        isDeviceOwner.value = isOwner
        // Without Device Owner both settings blocking and deep freeze are switched off.
        if (!isOwner) {
            updateSettingsBlocked(false)
            updateDeepFreezeEnabled(false)
        }
        checkDeepFreezeTimer()
    }

    private fun startConnectionWatchdog() {
        // Cancelling first keeps a single watchdog alive when this is called again.
        connectionWatchdogJob?.cancel()
        connectionWatchdogJob = viewModelScope.launch {
            // Runs until viewModelScope is cancelled. The mode is re-read each pass, so switching
            // to mode 2 takes effect within 5 seconds without restarting the job.
            while (true) {
                // Only run in MQTT Mode (2)
                if (operationMode.intValue == 2) {
                    if (!isAdminMode.value) {
                        // Ask Service to check its own status
                        getApplication<Application>().sendBroadcast(Intent("com.example.jds_client.CHECK_MQTT_STATUS").setPackage(getApplication<Application>().packageName))
                    }
                }
                delay(5000) // Check every 5 seconds
            }
        }
    }
}
