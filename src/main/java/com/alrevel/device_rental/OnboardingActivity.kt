/*
 * Runs the setup flow shown until the device is ready to hand over to MainActivity. On creation it
 * broadcasts a pause request to the MQTT service in the same package and listens for connection
 * status broadcasts, which feed three state values shown on the screen. If allPermissionsGranted
 * and isMqttConfigured both hold, it goes straight to MainActivity, both on create and on every
 * resume. Otherwise it loads the saved server and device id values into four Compose states and
 * shows OnboardingScreen; on proceed it saves them and opens MainActivity. The checks sit in the
 * companion object, so they can be run with any Context.
 */
package com.alrevel.device_rental

import android.Manifest
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.alrevel.device_rental.ui.theme.JDSCLientTheme

class OnboardingActivity : ComponentActivity() {

    /**
     * Null means no status broadcast has arrived yet. The screen gets the raw Boolean? so it can
     * tell "unknown" apart from "disconnected".
     */
    private val _mqttConnected = mutableStateOf<Boolean?>(null)
    private val _primaryConnected = mutableStateOf<Boolean?>(null)
    private val _chargeConnected = mutableStateOf<Boolean?>(null)

    /**
     * Copies the three flags from each status broadcast into the states. A missing extra reads as
     * false, and each write recomposes whatever reads that state.
     */
    private val mqttStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "com.example.jds_client.MQTT_CONNECTION_STATUS") {
                val connected = intent.getBooleanExtra("connected", false)
                val primary = intent.getBooleanExtra("primary_connected", false)
                val charge = intent.getBooleanExtra("charge_connected", false)
                _mqttConnected.value = connected
                _primaryConnected.value = primary
                _chargeConnected.value = charge
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Ask the MQTT service to pause
        val pauseIntent = Intent("com.example.jds_client.SET_PAUSED")
        pauseIntent.putExtra("paused", true)
        // setPackage limits the broadcast to receivers in this app's own package.
        pauseIntent.setPackage(packageName)
        sendBroadcast(pauseIntent)

        // Listen for MQTT connection status updates
        val filter = IntentFilter("com.example.jds_client.MQTT_CONNECTION_STATUS")
        // From TIRAMISU on, registerReceiver needs an export flag. Older versions use the
        // ContextCompat overload with the same flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mqttStatusReceiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            ContextCompat.registerReceiver(this, mqttStatusReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
        }

        // The receiver is registered before this early exit, so onDestroy's unregister has
        // something to remove on this path too. The return stops content from being set for an
        // activity that is finishing.
        if (allPermissionsGranted(this) && isMqttConfigured(this)) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        val prefs = SecurePreferences.get(this)
        // The centralized key wins, and the plain key is read only as its default. For example, if
        // only mqtt_server = "a" is stored, the server field shows "a"; if neither key exists, it
        // shows "".
        mqttDeviceIdState.value = prefs.getString("centralized_mqtt_device_id", prefs.getString("mqtt_device_id", "") ?: "") ?: ""
        mqttServerState.value = prefs.getString("centralized_mqtt_server", prefs.getString("mqtt_server", "") ?: "") ?: ""
        chargeDeviceIdState.value = prefs.getString("charge_mqtt_device_id", "") ?: ""
        chargeServerState.value = prefs.getString("charge_mqtt_server", "") ?: ""

        // The lambda reads each state's value, so input from the text fields and updates from the
        // receiver both recompose OnboardingScreen.
        setContent {
            JDSCLientTheme {
                OnboardingScreen(
                    mqttConnected = _mqttConnected.value,
                    primaryConnected = _primaryConnected.value,
                    chargeConnected = _chargeConnected.value,
                    onRequestLocationPermission = {
                        locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                    },
                    mqttServer = mqttServerState.value,
                    onMqttServerChange = { mqttServerState.value = it },
                    mqttDeviceId = mqttDeviceIdState.value,
                    onMqttDeviceIdChange = { mqttDeviceIdState.value = it },
                    chargeServer = chargeServerState.value,
                    onChargeServerChange = { chargeServerState.value = it },
                    chargeDeviceId = chargeDeviceIdState.value,
                    onChargeDeviceIdChange = { chargeDeviceIdState.value = it },
                    onProceed = {
                        // Keep what was typed: each value under the key it is read from, and the
                        // active mode's values under mqtt_server/mqtt_device_id, as setOperationMode does.
                        val mode = FlavorConfig.get(this).forceMode ?: prefs.getInt("operation_mode", 1)
                        prefs.edit {
                            putString("centralized_mqtt_server", mqttServerState.value)
                            putString("centralized_mqtt_device_id", mqttDeviceIdState.value)
                            putString("charge_mqtt_server", chargeServerState.value)
                            putString("charge_mqtt_device_id", chargeDeviceIdState.value)
                            // In mode 2 the charge values are copied into the shared keys that
                            // isMqttConfigured reads; any other mode copies the centralized ones.
                            // For example, in mode 2 with charge server "c", mqtt_server becomes
                            // "c". With no forceMode and no stored mode, the mode counts as 1
                            // here.
                            putString("mqtt_server", if (mode == 2) chargeServerState.value else mqttServerState.value)
                            putString("mqtt_device_id", if (mode == 2) chargeDeviceIdState.value else mqttDeviceIdState.value)
                        }
                        val nextIntent = Intent(this, MainActivity::class.java)
                        startActivity(nextIntent)
                        finish()
                    }
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // This is checked again on resume, so coming back from a settings screen after granting
        // the last permission moves on with no tap. It also needs isMqttConfigured, even though
        // the log mentions only permissions.
        if (allPermissionsGranted(this) && isMqttConfigured(this)) {
            Log.d("Onboarding", "All permissions granted on resume, finishing onboarding")
            val nextIntent = Intent(this, MainActivity::class.java)
            startActivity(nextIntent)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // This pairs with the registration in onCreate, which runs on every path through it.
        unregisterReceiver(mqttStatusReceiver)
    }

    /**
     * Registered as a property initializer, so it exists before the activity starts. The
     * OnboardingScreen callback launches it later.
     */
    private val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            Toast.makeText(this, "Location permission granted", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(
                this,
                "Location permission is needed for Network Lock feature",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    companion object {
        /**
         * All six checks must hold, and they run in the order listed. The first false one stops
         * the rest from running.
         */
        fun allPermissionsGranted(context: Context): Boolean {
            return checkNotifications(context) &&
                    checkBatteryOptimization(context) &&
                    Settings.canDrawOverlays(context) &&
                    checkLocationPermission(context) &&
                    isDefaultLauncher(context) &&
                    checkInstallPermission(context)
        }

        fun isMqttConfigured(context: Context): Boolean {
            val prefs = SecurePreferences.get(context)
            val forceMode = FlavorConfig.get(context).forceMode
            // A flavor's forceMode overrides the stored mode. Here -1 marks that no mode is
            // stored.
            val currentMode = forceMode ?: prefs.getInt("operation_mode", -1)
            
            // With no mode and no basic_mode key, setup has not happened. If basic_mode exists
            // while the mode is still -1, it falls through to the server and id check below.
            if (currentMode == -1 && !prefs.contains("basic_mode")) return false
            // Mode 0 needs no broker settings. Every other mode needs both shared keys to be
            // non-blank; for example, server "host" with id "  " fails.
            if (currentMode == 0) return true
            
            val server = prefs.getString("mqtt_server", "")
            val deviceId = prefs.getString("mqtt_device_id", "")
            return !server.isNullOrBlank() && !deviceId.isNullOrBlank()
        }

        fun checkNotifications(context: Context): Boolean {
            return NotificationManagerCompat.from(context).areNotificationsEnabled()
        }

        fun checkBatteryOptimization(context: Context): Boolean {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // True only when this package is exempt from battery optimizations.
            return pm.isIgnoringBatteryOptimizations(context.packageName)
        }

        fun checkLocationPermission(context: Context): Boolean {
            return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }

        fun checkInstallPermission(context: Context): Boolean {
            // Before O there is no per-app permission to install packages, so the check passes.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.packageManager.canRequestPackageInstalls()
            } else true
        }

        /**
         * It counts as the launcher either when lock task is permitted and active, or when this
         * package resolves as the default home activity.
         */
        fun isDefaultLauncher(context: Context): Boolean {
            // 1. Optimistic Policy Check (API 23+)
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
            if (dpm != null && dpm.isLockTaskPermitted(context.packageName)) {
                // ActivityManager.getLockTaskModeState requires API 23 (Marshmallow).
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                // LOCKED and PINNED both count. If the ActivityManager is null or no lock task is
                // running, both comparisons are false, and the check falls through to home
                // resolution.
                if (am?.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_LOCKED ||
                    am?.lockTaskModeState == ActivityManager.LOCK_TASK_MODE_PINNED) {
                    return true
                }
            }

            // 2. Strict Mode Check (Verification of Default Launcher using MATCH_DEFAULT_ONLY)
            val intent = android.content.Intent(android.content.Intent.ACTION_MAIN).apply {
                addCategory(android.content.Intent.CATEGORY_HOME)
            }
            // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT. The match is
            // by package only, so any activity in this package passes.
            val res = context.packageManager.resolveActivity(
                intent,
                android.content.pm.PackageManager.MATCH_DEFAULT_ONLY
            )

            // If no home activity resolves, this app cannot be the default.
            if (res == null) return false

            val isMatch = context.packageName == res.activityInfo.packageName
            if (!isMatch) {
                android.util.Log.w(
                    "Onboarding",
                    "Launcher mismatch: Current default is ${res.activityInfo.packageName}"
                )
            }
            return isMatch
        }
    }

    /**
     * These are declared after the companion object but initialized when the activity is
     * constructed, so they exist before onCreate fills them from preferences.
     */
    private val mqttDeviceIdState = mutableStateOf("")
    private val mqttServerState = mutableStateOf("")
    private val chargeDeviceIdState = mutableStateOf("")
    private val chargeServerState = mutableStateOf("")
}
