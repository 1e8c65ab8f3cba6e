package com.alrevel.device_rental

import android.content.Context

/**
 * Flavor with operation mode forced to 2, no modes tab, a floating timer and charge-protection
 * MQTT handling.
 */
class FlavorConfigImpl(private val context: Context) : FlavorConfig {
    override val showModesTab: Boolean = false
    override val showFloatingTimer: Boolean = true
    override val forceMode: Int = 2 // Forced operation mode for this flavor
    override val mqttHandler: ChargeProtectionMqttHandler = ChargeProtectionMqttHandler()
    override val accountManager: AccountManager = AccountManagerImpl(context)
    // The "device_rental.update_url" setting points the update check elsewhere, e.g. at this machine
    override val updateUrl: String = System.getProperty("device_rental.update_url") ?: "https://downloads.example/apk/device-charge.apk"
    override val apkFileName: String = "Device-Charge-Protection-Mode.apk"
    
    override val adminTabs: List<String>
        get() {
            // A fresh list is built on each read, so the removals below follow the current
            // preference and never touch an earlier result.
            val tabs = mutableListOf("General", "Accounts", "Rates", "Charge", "Apps", "UI", "Updates", "System")
            if (SecurePreferences.get(context).getBoolean("external_timer_enabled", false)) {
                tabs.remove("Accounts")
                tabs.remove("Rates")
            }
            return tabs
        }

    override fun shouldShowAccountsTab(viewModel: MainViewModel): Boolean {
        // Hide Accounts tab entirely if external timer is enabled
        return !viewModel.isExternalTimerEnabled.value
    }

    override fun shouldShowLogoutButton(viewModel: MainViewModel): Boolean {
        // Hide Logout button entirely if external timer is enabled
        return !viewModel.isExternalTimerEnabled.value
    }

    override fun shouldShowTimer(viewModel: MainViewModel): Boolean {
        // Hide timer entirely if external timer is enabled
        return !viewModel.isExternalTimerEnabled.value
    }

    /**
     * With the external timer on, the MQTT-driven active flag replaces time left, and basic mode
     * no longer unlocks.
     */
    override fun isAppLocked(viewModel: MainViewModel): Boolean {
        val isExternal = viewModel.isExternalTimerEnabled.value
        return if (isExternal) {
            // If external timer enabled, only unlock if timer is ACTIVE or in admin mode
            !(viewModel.isExternalTimerActive.value || viewModel.isAdminMode.value)
        } else {
            // Standard logic: Basic Mode is free, otherwise check time
            !viewModel.isBasicMode.value && viewModel.timeLeft.intValue <= 0 && !viewModel.isAdminMode.value
        }
    }
}
