package com.alrevel.device_rental

import android.app.Application
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds the device settings as Compose state and saves every change to SharedPreferences under a
 * fixed key, so the values survive a restart.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs: SharedPreferences

    private var timeLeft: MutableIntState
    private var isAdminMode: MutableState<Boolean>
    private var isPowerConnected: MutableState<Boolean>

    private var isExternalTimerEnabled: MutableState<Boolean>
    private var isExternalTimerActive: MutableState<Boolean>

    private var isDeepFreezeEnabled: MutableState<Boolean>
    private var isAutoRedirectEnabled: MutableState<Boolean>
    private var operationMode: MutableIntState
    private var isBasicMode: State<Boolean>

    private var isSettingsBlocked: MutableState<Boolean>

    private var isNetworkLocked: MutableState<Boolean>
    private var lockedSsid: MutableState<String>

    private var isNetworkLockdownActive: MutableState<Boolean>

    private var isVolumeLocked: MutableState<Boolean>
    private var lockedVolumeLevel: MutableIntState

    private var adminPassword: MutableState<String>
    private var isFloatingTimerEnabled: MutableState<Boolean>
    private var isBasicIndicatorEnabled: MutableState<Boolean>
    private var floatingTimerSize: MutableIntState
    private var floatingTimerX: MutableIntState
    private var floatingTimerY: MutableIntState
    private var wallpaperUri: MutableState<String?>
    private var wallpaperType: MutableState<String?>
    private var insertCoinVerticalUri: MutableState<String?>
    private var insertCoinVerticalType: MutableState<String?>
    private var insertCoinHorizontalUri: MutableState<String?>
    private var insertCoinHorizontalType: MutableState<String?>
    private var homeWallpaperVerticalUri: MutableState<String?>
    private var homeWallpaperHorizontalUri: MutableState<String?>

    private var pinnedAppTextColor: MutableState<Color>

    private var rate1: MutableIntState
    private var rate5: MutableIntState
    private var rate10: MutableIntState
    private var rate20: MutableIntState

    fun updateExternalTimerActive(active: Boolean) {
        isExternalTimerActive.value = active
        prefs.edit { putBoolean("external_timer_active", active) }
    }

    fun updateExternalTimerEnabled(enabled: Boolean) {
        isExternalTimerEnabled.value = enabled
        prefs.edit { putBoolean("external_timer_enabled", enabled) }
        // Both broadcasts are limited to this app's package, so only its own receivers get them.
        getApplication<Application>().sendBroadcast(Intent("com.example.jds_client.RECONNECT_MQTT").setPackage(getApplication<Application>().packageName))
        getApplication<Application>().sendBroadcast(Intent("com.example.jds_client.EXTERNAL_TIMER_CONFIG_CHANGED").setPackage(getApplication<Application>().packageName))
    }

    fun updateDeepFreezeEnabled(enabled: Boolean) {
        isDeepFreezeEnabled.value = enabled
        prefs.edit { putBoolean("deep_freeze_enabled", enabled) }
        // The timer is checked again straight away, so a change takes effect without waiting for
        // another trigger.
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

    fun updateNetworkLocked(locked: Boolean) {
        val context = getApplication<Application>() as Context
        // When locking, every early return below leaves network_locked and the saved SSID
        // unchanged, so a failed detection never turns the lock on.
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

            // Either location permission is enough; without one the system hides the SSID.
            if (!hasFineLocation && !hasCoarseLocation) {
                Toast.makeText(context, "Location permission is required to detect WiFi name", Toast.LENGTH_LONG).show()
                return
            }

            // Also check that location services are enabled (needed to read the SSID)
            val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager
            // Before API 28 there is no single location switch, so GPS or network provider being
            // on counts as enabled.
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

            val network = cm.activeNetwork
            val caps = cm.getNetworkCapabilities(network)
            // A null network or null capabilities counts as "not on WiFi".
            val isWifi = caps?.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) == true

            if (!isWifi) {
                Toast.makeText(context, "No WiFi connection detected. Please connect to a network.", Toast.LENGTH_SHORT).show()
                return
            }

            var ssid = ""
            // From API 29 the SSID is read from the active network's transport info; older
            // versions skip straight to the WifiManager fallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val info = caps?.transportInfo
                if (info is WifiInfo) {
                    // The platform returns the SSID in double quotes; they are stripped so the
                    // stored value is the bare name, e.g. "\"Shop\"" becomes "Shop".
                    ssid = info.ssid?.replace("\"", "") ?: ""
                }
            }

            // Fall back to the WifiManager connection info
            if (ssid.isEmpty() || ssid == "<unknown ssid>") {
                @Suppress("DEPRECATION")
                ssid = wifiManager.connectionInfo?.ssid?.replace("\"", "") ?: ""
            }
            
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
            prefs.edit { putBoolean("network_lockdown_active", false) }
        }
        // The flag is saved before checkNetworkLockdown runs, so that check sees the new value.
        isNetworkLocked.value = locked
        prefs.edit { putBoolean("network_locked", locked) }
        checkNetworkLockdown()
    }

    fun triggerNetworkLockdown() {
        // Nothing happens when the lock is off, an admin is active, or a lockdown is already
        // running, so repeated calls start the overlay at most once.
        if (!isNetworkLocked.value ||
            isAdminMode.value ||
            isNetworkLockdownActive.value) return

        val context = getApplication<Application>() as Context

        // ⚠️ Don't show NETWORK_LOCKED screen if setup isn't complete
        if (!OnboardingActivity.allPermissionsGranted(context) ||
            !OnboardingActivity.isMqttConfigured(context)) return

        // The active flag is set before the service starts, so a second call arriving meanwhile
        // returns early.
        isNetworkLockdownActive.value = true
        prefs.edit { putBoolean("network_lockdown_active", true) }
        getApplication<Application>().let { app ->
            val intent = Intent(app, OverlayService::class.java)
            intent.putExtra("mode", "NETWORK_LOCKED")
            app.startService(intent)
        }
    }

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
        // The broadcast tells the floating timer to pick up the new size and enabled state.
        notifyFloatingTimerUpdate()
    }

    fun updateBasicIndicatorSettings(enabled: Boolean) {
        isBasicIndicatorEnabled.value = enabled
        prefs.edit { putBoolean("basic_indicator_enabled", enabled) }
        notifyFloatingTimerUpdate()
    }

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
    }

    fun updateVolumeLock(locked: Boolean, level: Int) {
        isVolumeLocked.value = locked
        lockedVolumeLevel.intValue = level
        prefs.edit {
            putBoolean("volume_locked", locked)
            putInt("locked_volume_level", level)
        }
        // The new level or unlock is applied to the audio streams at once.
        syncVolume()
    }

    fun syncVolume() {
        val audioManager = getApplication<Application>().getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
        
        // Mute when the external timer is enabled but not running, when time has run out in
        // non-basic mode (with the external timer off or operationMode 3), or in basic mode
        // without power.
        val isExtTimerLock = isExternalTimerEnabled.value && !isExternalTimerActive.value
        val isTimeLock = !isBasicMode.value && timeLeft.intValue <= 0 &&
            (!isExternalTimerEnabled.value || operationMode.intValue == 3)
        val isBasicLock = isBasicMode.value && !isPowerConnected.value
        val shouldMute = isExtTimerLock || isTimeLock || isBasicLock
        
        // With the lock off or an admin active, no stream is touched and the user keeps control of
        // the volume.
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
            // A failure on one stream is logged and the remaining streams are still set.
            for (stream in streams) {
                try {
                    // Writing only when the level differs avoids needless volume changes on every
                    // sync.
                    if (audioManager.getStreamVolume(stream) != target) {
                        // Flags 0 changes the volume without showing the system volume UI.
                        audioManager.setStreamVolume(stream, target, 0)
                    }
                } catch (e: Exception) {
                    Log.e("MainViewModel", "Failed to set volume for stream $stream", e)
                }
            }
        }
    }

    fun updatePinnedAppTextColor(color: Color) {
        pinnedAppTextColor.value = color
        // Stored as an ARGB int, since SharedPreferences cannot hold a Color.
        prefs.edit { putInt("pinned_app_text_color", color.toArgb()) }
    }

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

    fun setHomeScreenWallpaper(uri: String) {
        val context = getApplication<Application>()
        val wallpaperManager = WallpaperManager.getInstance(context)

        // Reading the image and setting the wallpaper is I/O, so it runs off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // A null stream from the resolver sets nothing; any failure is only logged.
                context.contentResolver.openInputStream(Uri.parse(uri))?.use { stream ->
                    wallpaperManager.setStream(stream, null, true, WallpaperManager.FLAG_SYSTEM)
                }
            } catch (e: Exception) {
                Log.e("MainViewModel", "Failed to set home screen wallpaper", e)
            }
        }
    }

    fun setAdminMode(enabled: Boolean) {
        isAdminMode.value = enabled

        if (enabled) {
            // Entering admin mode clears any active network lockdown; leaving it does not restore
            // one.
            isNetworkLockdownActive.value = false
            prefs.edit { putBoolean("network_lockdown_active", false) }
        }

        // Broadcast the paused state
        val intent = Intent("com.example.jds_client.SET_PAUSED")
        // "paused" always mirrors admin mode: true on enter, false on leave.
        intent.putExtra("paused", enabled)
        intent.setPackage(getApplication<Application>().packageName)
        getApplication<Application>().sendBroadcast(intent)

        // Ask for an MQTT status check when admin mode is entered
        if (enabled) {
            val checkIntent = Intent("com.example.jds_client.CHECK_MQTT_STATUS")
            checkIntent.setPackage(getApplication<Application>().packageName)
            getApplication<Application>().sendBroadcast(checkIntent)
        }

        checkDeepFreezeTimer()
    }

    fun updateRates(r1: Int, r5: Int, r10: Int, r20: Int) {
        rate1.intValue = r1
        rate5.intValue = r5
        rate10.intValue = r10
        rate20.intValue = r20

        // commit writes synchronously, so the new rates are on disk before the SYNC_RATES
        // broadcast goes out.
        prefs.edit(commit = true) {
            putInt("rate_1", r1)
            putInt("rate_5", r5)
            putInt("rate_10", r10)
            putInt("rate_20", r20)
        }
        
        getApplication<Application>().sendBroadcast(Intent("com.example.jds_client.SYNC_RATES").setPackage(getApplication<Application>().packageName))
    }

}
