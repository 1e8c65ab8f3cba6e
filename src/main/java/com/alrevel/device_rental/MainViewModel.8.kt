package com.alrevel.device_rental

import android.app.Application
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var prefs: SharedPreferences
    private lateinit var flavorConfig: FlavorConfig

    val timeLeft = mutableIntStateOf(0)
    val coinWaitTime = mutableIntStateOf(1000)
    val isMqttConnected = mutableStateOf(true)
    val isAccountDialogVisible = mutableStateOf(false)
    val accountUsername = mutableStateOf("")
    val accountPassword = mutableStateOf("")

    val isLoggingIn = mutableStateOf(false)
    val loginUsername = mutableStateOf("")
    val loginPassword = mutableStateOf("")
    
    // 1: Centralized, 2: Charge
    val operationMode = mutableIntStateOf(0)

    
    val centralizedMqttServer = mutableStateOf("")
    val centralizedMqttPort = mutableStateOf("")
    val centralizedMqttDeviceId = mutableStateOf("")
    
    val chargeMqttServer = mutableStateOf("")
    val chargeMqttPort = mutableStateOf("")
    val chargeMqttDeviceId = mutableStateOf("")
    
    private val initialCategories = listOf("Casino", "FPS", "Drifting")
    val appCategories = mutableStateOf<List<String>>(emptyList())
    val appCategoryMapping = mutableStateMapOf<String, String>()

    fun updateWaitTime(seconds: Int) {
        coinWaitTime.intValue = seconds
        prefs.edit()
            .putInt("coin_wait_time", seconds)
            .apply()
    }

    private fun loadCategoryData() {
        val mappingJson = prefs.getString("app_category_mapping", "{}")
        try {
            val mappingObj = JSONObject(mappingJson ?: "{}")
            appCategoryMapping.clear()
            for (pkg in mappingObj.keys()) {
                appCategoryMapping[pkg] = mappingObj.getString(pkg)
            }
        } catch (e: Exception) {
            Log.e("MainViewModel", "Error loading category mapping", e)
        }
        val catsJson = prefs.getString("app_categories_list", "[]")
        try {
            val catsArr = JSONArray(catsJson ?: "[]")
            val cats = mutableListOf<String>()
            for (i in 0 until catsArr.length()) {
                cats.add(catsArr.getString(i))
            }
            // Fall back to the initial categories when none are saved
            appCategories.value = if (cats.isEmpty()) initialCategories else cats
        } catch (_: Exception) {
            appCategories.value = initialCategories
        }
    }
    
    private fun saveCategoryData() {
        val mappingObj = JSONObject()
        for ((pkg, cat) in appCategoryMapping) {
            mappingObj.put(pkg, cat)
        }
        val catsArr = JSONArray()
        for (cat in appCategories.value) {
            catsArr.put(cat)
        }
        prefs.edit()
            .putString("app_category_mapping", mappingObj.toString())
            .putString("app_categories_list", catsArr.toString())
            .remove("app_categories")
            .apply()
        // Refresh the installed apps list
        fetchInstalledApps()
        // Refresh the pinned apps
        loadPinnedApps()
    }
    
    fun addCategory(name: String) {
        if (name.isBlank() || appCategories.value.contains(name)) return
        val current = appCategories.value.toMutableList()
        current.add(name)
        appCategories.value = current
        saveCategoryData()
    }
    
    fun reorderCategories(fromIndex: Int, toIndex: Int) {
        val current = appCategories.value.toMutableList()
        if (fromIndex in current.indices && toIndex in current.indices) {
            val item = current.removeAt(fromIndex)
            current.add(toIndex, item)
            appCategories.value = current
            saveCategoryData()
        }
    }

    fun removeCategory(name: String) {
        val current = appCategories.value.toMutableList()
        current.remove(name)
        appCategories.value = current
        // Also clear any mappings to this category
        val affectedKeys = appCategoryMapping.filterValues { it == name }.keys
        for (key in affectedKeys) {
            appCategoryMapping[key] = ""
        }
        saveCategoryData()
    }

    fun assignAppToCategory(packageName: String, categoryName: String) {
        appCategoryMapping[packageName] = categoryName
        saveCategoryData()
    }

    // Centralized MQTT Management
    fun updateCentralizedMqttSettings(server: String, port: String, deviceId: String) {
        centralizedMqttServer.value = server.trim()
        centralizedMqttPort.value = port.trim()
        centralizedMqttDeviceId.value = deviceId.trim()
        prefs.edit()
            .putString("centralized_mqtt_server", server.trim())
            .putString("centralized_mqtt_port", port.trim())
            .putString("centralized_mqtt_device_id", deviceId.trim())
            .apply {
                if (operationMode.intValue == 1) { // Mode 1 = Centralized
                    putString("mqtt_server", server.trim())
                    putString("mqtt_port", port.trim())
                    putString("mqtt_device_id", deviceId.trim())
                }
            }
            .apply()
        
        val intent = Intent(getApplication(), MqttService::class.java).apply {
            putExtra("server", server.trim())
            putExtra("port", port.trim())
            putExtra("deviceId", deviceId.trim())
        }
        getApplication<Application>().startService(intent)
    }

    // Charge MQTT Management
    fun updateChargeMqttSettings(server: String, port: String, deviceId: String) {
        chargeMqttServer.value = server.trim()
        chargeMqttPort.value = port.trim()
        chargeMqttDeviceId.value = deviceId.trim()
        prefs.edit()
            .putString("charge_mqtt_server", server.trim())
            .putString("charge_mqtt_port", port.trim())
            .putString("charge_mqtt_device_id", deviceId.trim())
            .apply {
                if (operationMode.intValue == 2) { // Mode 2 = Charge
                    putString("mqtt_server", server.trim())
                    putString("mqtt_port", port.trim())
                    putString("mqtt_device_id", deviceId.trim())
                }
            }
            .apply()
        
        val intent = Intent(getApplication(), MqttService::class.java).apply {
            putExtra("server", server.trim())
            putExtra("port", port.trim())
            putExtra("deviceId", deviceId.trim())
        }
        getApplication<Application>().startService(intent)
    }
    
    // Auto-detecting Update MQTT Settings
    fun updateMqttSettings(server: String, port: String, deviceId: String) {
        Log.d("MainViewModel", "Updating MQTT settings (Auto-detecting mode): Server=$server, Port=$port, DeviceID=$deviceId")
        // Determine profile by current mode
        if (operationMode.intValue == 2) {
            updateChargeMqttSettings(server, port, deviceId)
        } else {
            updateCentralizedMqttSettings(server, port, deviceId)
        }
    }

    // MQTT Communication
    fun handleLoginLogout(user: String, pass: String) {
        val accountManager = flavorConfig.accountManager
        if (accountManager != null) {
            if (accountManager.loggedInAccount.value != null) {
                accountManager.logout()
                isAccountDialogVisible.value = false
            } else {
                if (user.isNotEmpty() && pass.isNotEmpty()) {
                    if (accountManager.login(user, pass)) {
                        isAccountDialogVisible.value = false
                    }
                }
            }
            return
        }
        
        // Without an account manager
        if (timeLeft.intValue > 0) {
            // Logout Logic
            if (accountUsername.value.isNotEmpty()) {
                 autoLogout()
            } else {
                 if (user.isEmpty() || pass.isEmpty()) {
                     Toast.makeText(getApplication(), "Please enter username and password", Toast.LENGTH_SHORT).show()
                     return
                 }
                 
                 if (!isMqttConnected.value) {
                    Toast.makeText(getApplication(), "Logout Failed Server Offline", Toast.LENGTH_SHORT).show()
                    return
                 }
                 
                 val payload = JSONObject()
                     .put("username", user)
                     .put("password", pass)
                     .put("remaining_time", timeLeft.intValue)
                     .toString()
                 // logout/request
                 getApplication<Application>().sendBroadcast(
                    Intent("com.example.jds_client.PUBLISH_MQTT").apply {
                        putExtra("topic", "logout/request")
                        putExtra("payload", payload)
                        setPackage(getApplication<Application>().packageName)
                    }
                 )
                 
                 clearTime()
                 timeLeft.intValue = 0
                 isAccountDialogVisible.value = false
                 Toast.makeText(getApplication(), "Account Created & Time Saved", Toast.LENGTH_SHORT).show()
            }
        } else {
             if (user.isEmpty() || pass.isEmpty()) {
                 Toast.makeText(getApplication(), "Please enter username and password", Toast.LENGTH_SHORT).show()
                 return
             }
             
             // Login logic with time/u/p check
             isLoggingIn.value = true
             loginUsername.value = user
             loginPassword.value = pass
             val payload = JSONObject()
                 .put("username", user)
                 .put("password", pass)
                 .toString()
             
             // 1. Subscribe to time/u/p
             val timeTopic = "time/$user/$pass"
             getApplication<Application>().sendBroadcast(
                Intent("com.example.jds_client.SUBSCRIBE_MQTT").apply {
                    putExtra("topic", timeTopic)
                    setPackage(getApplication<Application>().packageName)
                }
             )
             
             // 2. Publish login/request
             getApplication<Application>().sendBroadcast(
                Intent("com.example.jds_client.PUBLISH_MQTT").apply {
                    putExtra("topic", "login/request")
                    putExtra("payload", payload)
                    setPackage(getApplication<Application>().packageName)
                }
             )
             
             // 3. Start timeout
             viewModelScope.launch {
                 delay(10000)
                 if (isLoggingIn.value) {
                     isLoggingIn.value = false
                     isAccountDialogVisible.value = false
                     val timeTopic = "time/$user/$pass"
                     
                     // Unsubscribe
                     getApplication<Application>().sendBroadcast(
                        Intent("com.example.jds_client.UNSUBSCRIBE_MQTT").apply {
                            putExtra("topic", timeTopic)
                            setPackage(getApplication<Application>().packageName)
                        }
                     )
                     
                     Toast.makeText(getApplication(), "Account not found or incorrect credentials", Toast.LENGTH_SHORT).show()
                 }
             }
        }
    }

    fun autoLogout() {
        if (!isMqttConnected.value) {
            Toast.makeText(getApplication(), "Logout Failed Server Offline", Toast.LENGTH_SHORT).show()
            return
        }
        
        val username = accountUsername.value
        val password = accountPassword.value
        
        val logoutPayload = JSONObject()
            .put("username", username)
            .put("password", password)
            .put("remaining_time", timeLeft.intValue)
            .toString()
        getApplication<Application>().sendBroadcast(
            Intent("com.example.jds_client.PUBLISH_MQTT").apply {
                putExtra("topic", "logout/request")
                putExtra("payload", logoutPayload)
                setPackage(getApplication<Application>().packageName)
            }
        )
        
        // Unsubscribe from time topic
        if (username.isNotEmpty() && password.isNotEmpty()) {
            val timeTopic = "time/$username/$password"
            getApplication<Application>().sendBroadcast(
                Intent("com.example.jds_client.UNSUBSCRIBE_MQTT").apply {
                    putExtra("topic", timeTopic)
                    setPackage(getApplication<Application>().packageName)
                }
            )
        }
        
        clearTime()
        timeLeft.intValue = 0
        accountUsername.value = ""
        accountPassword.value = ""
        
        // Clear persisted credentials
        prefs.edit()
            .putString("account_username", "")
            .putString("account_password", "")
            .apply()
            
        isAccountDialogVisible.value = false
    }

    fun refreshSession() {
        // Reload the saved credentials into state.
        val savedUser = prefs.getString("account_username", "") ?: ""
        val savedPass = prefs.getString("account_password", "") ?: ""
        
        accountUsername.value = savedUser
        accountPassword.value = savedPass
    }
}
