/*
 * Builds a GlobalConfig from the stored preferences on the calling thread. It returns null only
 * when none of operation_mode, basic_mode or master_ip has ever been written, so callers can tell
 * an unset device from a configured one.
 */
package com.alrevel.device_rental

import android.content.Context

data class GlobalConfig(val operationMode: Int, val masterIp: String?)

/**
 * Reads the global settings from the stored preferences; null while none has been stored.
 */
class ConfigManager(context: Context) {
    private val prefs = SecurePreferences.get(context)

    fun getGlobalConfigSync(): GlobalConfig? {
        if (!prefs.contains("operation_mode") && !prefs.contains("basic_mode") && !prefs.contains("master_ip")) return null
        // Without a stored operation_mode the older basic_mode flag picks 0 (basic) or 1
        val mode = prefs.getInt("operation_mode", if (prefs.getBoolean("basic_mode", false)) 0 else 1)
        // master_ip stays null when only the mode keys were stored.
        return GlobalConfig(mode, prefs.getString("master_ip", null))
    }
}
