/*
 * Starts one Wi-Fi scan, waits two seconds, and then adds the unique 2.4 GHz network names to the
 * nearby list on the main thread. Success and failure both clear the scanning flag, and errors are
 * logged instead of thrown.
 */
package com.alrevel.device_rental

import android.net.wifi.WifiManager
import android.util.Log
import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun MainViewModel.scanWifiNetworks(wifiManager: WifiManager) {
    try {
        @Suppress("DEPRECATION")
        wifiManager.startScan()
        delay(2000) // Wait for scan
        @Suppress("DEPRECATION")
        val results = wifiManager.scanResults
        // Drops hidden networks, keeps 2400–2500 MHz results, and sorts ignoring case, so "beta"
        // and "Alpha" become "Alpha" and "beta".
        val finalSsids = results
            .filter { it.SSID.isNotEmpty() && it.frequency in 2400..2500 }
            .map { it.SSID }
            .distinct()
            .sortedBy { it.lowercase() }

        withContext(Dispatchers.Main) {
            // Adds to the existing list instead of replacing it.
            nearbyWifiNetworks.addAll(finalSsids)
            isScanningWifi.value = false
            if (finalSsids.isEmpty()) {
                Toast.makeText(getApplication(), "No 2.4GHz WiFi networks found", Toast.LENGTH_SHORT).show()
            }
        }
    } catch (e: Exception) {
        Log.e("WiFiScan", "Scan failed", e)
        withContext(Dispatchers.Main) {
            isScanningWifi.value = false
        }
    }
}
