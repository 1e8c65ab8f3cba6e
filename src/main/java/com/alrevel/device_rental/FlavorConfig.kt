/*
 * Describes per-flavor settings and UI rules, with defaults for the visibility checks and the lock
 * rule that an implementation may override. Callers reach the implementation through the
 * companion's get(), which hands out one shared instance.
 */
package com.alrevel.device_rental

import android.content.Context

interface FlavorConfig {
    val showModesTab: Boolean
    val showFloatingTimer: Boolean
    val accountManager: AccountManager
    val mqttHandler: MqttHandler
    val forceMode: Int?
    val updateUrl: String
    val apkFileName: String
    val adminTabs: List<String>
    /**
     * Defaults to 15 unless an implementation overrides it.
     */
    val addCoinCountdown: Int get() = 15

    fun shouldShowAccountsTab(viewModel: MainViewModel): Boolean = true
    fun shouldShowTimer(viewModel: MainViewModel): Boolean = true
    fun shouldShowLogoutButton(viewModel: MainViewModel): Boolean = true
    
    /**
     * Locks only outside basic mode, with no time left and not in admin mode. For example,
     * timeLeft 0 locks, while timeLeft 5 or admin mode unlocks.
     */
    fun isAppLocked(viewModel: MainViewModel): Boolean {
        return !viewModel.isBasicMode.value && viewModel.timeLeft.intValue <= 0 && !viewModel.isAdminMode.value
    }

    companion object {
        // Loads FlavorConfigImpl by reflection and caches the instance
        fun get(context: android.content.Context): FlavorConfig {
            // The class needs a public constructor taking a Context and receives the application
            // context. Any lookup or construction failure is rethrown as a RuntimeException.
            if (instance == null) {
                try {
                    val clazz = Class.forName("com.alrevel.device_rental.FlavorConfigImpl")
                    val constructor = clazz.getConstructor(android.content.Context::class.java)
                    instance = constructor.newInstance(context.applicationContext) as FlavorConfig
                } catch (e: Exception) {
                    throw RuntimeException("Failed to initialize FlavorConfig", e)
                }
            }
            return instance!!
        }
        
        private var instance: FlavorConfig? = null
    }
}
