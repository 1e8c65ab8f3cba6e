/*
 * Keeps a list of user accounts, each with a username, password and remaining time balance, in a
 * JSON file in app storage, and tracks which account is logged in. The list is loaded at
 * construction and reloaded before each login; every change replaces the immutable list inside a
 * StateFlow and then writes a snapshot to disk on a single background thread. Login and logout
 * send broadcasts to this app's own package to set or clear the time. updateTime takes the running
 * time reading and, when it reaches zero, zeroes the balance and logs out.
 */
package com.alrevel.device_rental

import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class AccountManagerImpl(private val context: Context) : AccountManager {
    private val TAG = "AccountManager"
    private val accountsFile = File(context.filesDir, "accounts.json")
    /**
     * Wall-clock time of the last save that passed the throttle, in milliseconds; 0 lets the first
     * save through.
     */
    private var lastSaveTime = 0L
    /**
     * Most recently launched write job, which login joins before reading the file back.
     */
    private var lastSave: Job? = null
    /**
     * ignoreUnknownKeys lets a file with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

    /**
     * SupervisorJob keeps one failed save from cancelling later saves launched on this scope;
     * one thread at a time keeps the saves in the order they were made.
     */
    private val scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1) + SupervisorJob())

    /**
     * Null while nobody is logged in; holds a copy of the matching entry in allAccounts, kept in
     * step by updateTime and updateAccount.
     */
    private val _loggedInAccount = MutableStateFlow<AccountInfo?>(null)
    override val loggedInAccount: StateFlow<AccountInfo?> = _loggedInAccount.asStateFlow()

    private val _allAccounts = MutableStateFlow<List<AccountInfo>>(emptyList())
    override val allAccounts: StateFlow<List<AccountInfo>> = _allAccounts.asStateFlow()

    init {
        Log.d(TAG, "Initializing AccountManagerImpl. File path: ${accountsFile.absolutePath}")
        loadAccounts()
    }

    /**
     * If the file is missing or fails to read or parse, the previous in-memory list is left as it
     * is, so a bad file never empties the list.
     */
    private fun loadAccounts() {
        if (accountsFile.exists()) {
            try {
                val txt = accountsFile.readText()
                Log.d(TAG, "Loading accounts from file. Content length: ${txt.length}")
                val listSer = ListSerializer(Account.serializer())
                val list = json.decodeFromString(listSer, txt)
                _allAccounts.value = list.map { AccountInfo(it.username, it.password, it.time) }
                Log.d(TAG, "Successfully loaded ${_allAccounts.value.size} accounts.")
            } catch (e: Exception) {
                Log.e(TAG, "Error loading accounts", e)
            }
        } else {
            Log.d(TAG, "Accounts file does not exist yet.")
        }
    }

    /**
     * Set on login and reset to 0 on logout; updateTime uses it for its five-second grace period.
     */
    private var lastLoginTime = 0L

    // Unforced saves are throttled to at most one every 10 seconds
    private fun saveAccounts(force: Boolean = false) {
        // Example: a save at 0 ms, an unforced one at 4000 ms is skipped, one at 12000 ms runs; a
        // skipped change stays in memory until a later save writes the whole list.
        val now = System.currentTimeMillis()
        if (!force && now - lastSaveTime < 10000L) {
            return
        }
        lastSaveTime = now
        // Snapshot the list immediately to avoid race conditions during async save
        val snapshot = _allAccounts.value.map { Account(it.username, it.password, it.time) }
        lastSave = scope.launch {
            try {
                val listSer = ListSerializer(Account.serializer())
                val txt = json.encodeToString(listSer, snapshot)
                accountsFile.writeText(txt)
                Log.d(TAG, "Saved ${snapshot.size} accounts to disk asynchronously.")
            } catch (e: Exception) {
                Log.e(TAG, "Error saving accounts", e)
            }
        }
    }

    /**
     * Succeeds only for an exact username and password match whose balance is above zero; a zero
     * or negative balance fails like a wrong password.
     */
    override fun login(username: String, password: String): Boolean {
        // Reload from disk before logging in, once the last save has reached it
        runBlocking { lastSave?.join() }
        // Replaces the in-memory list with the file's contents, so memory changes that no save has
        // written yet give way to what is on disk.
        loadAccounts()
        val account = _allAccounts.value.find { it.username == username && it.password == password }
        if (account != null) {
            if (account.time <= 0) return false
            _loggedInAccount.value = account
            lastLoginTime = System.currentTimeMillis()
            val action = "com.example.jds_client.SET_TIME"
            val intent = Intent(action).apply {
                putExtra("time", account.time)
                setPackage(context.packageName)
            }
            context.sendBroadcast(intent)
            return true
        }
        return false
    }

    override fun logout() {
        _loggedInAccount.value = null
        lastLoginTime = 0L
        val action = "com.example.jds_client.CLEAR_TIME"
        val intent = Intent(action).apply {
            setPackage(context.packageName)
        }
        context.sendBroadcast(intent)
        saveAccounts(true)
    }

    /**
     * Example: an existing matching account with 600 adds a session of 300 to reach 900; a taken
     * username with another password returns false with nothing saved and no logout.
     */
    override fun createAndLogout(username: String, password: String, currentTime: Int): Boolean {
        // 1. Check if account with same username AND password already exists
        val existingAccount = _allAccounts.value.find { it.username == username && it.password == password }
        
        if (existingAccount != null) {
            // Account exists - ADD the current session time to its existing balance
            val updatedAccount = existingAccount.copy(time = existingAccount.time + currentTime)
            _allAccounts.value = _allAccounts.value.map { 
                if (it.username == username) updatedAccount else it 
            }
            Log.d(TAG, "Updating existing account: $username. New total time: ${updatedAccount.time}")
        } else {
            // 2. If it doesn't exist, we need to make sure the username isn't taken by someone ELSE
            if (_allAccounts.value.any { it.username == username }) {
                return false // Username conflict
            }
            // Create NEW entry with the provided time
            val newAccount = AccountInfo(username, password, currentTime)
            _allAccounts.value = _allAccounts.value + newAccount
            Log.d(TAG, "Creating new account: $username with time: $currentTime")
        }
        
        // Writes the updated list right away, before logout makes its own forced save.
        saveAccounts(true)
        logout()
        return true
    }

    override fun updateTime(currentTime: Int) {
        val current = _loggedInAccount.value ?: return

        // Ignore a zero reading during the first 5 seconds after login to catch initialization resets
        if (System.currentTimeMillis() - lastLoginTime < 5000L && currentTime == 0 && current.time > 0) {
             Log.w(TAG, "BLOCKED potential data loss during login grace period.")
             return
        }

        // Any zero or negative reading outside the grace period ends the session; the balance is
        // stored as 0.
        if (currentTime <= 0) {
            Log.d(TAG, "Time ran out for user: ${current.username}. Auto-logging out.")
            val updated = current.copy(time = 0)
            _allAccounts.value = _allAccounts.value.map { if (it.username == updated.username) updated else it }
            saveAccounts(true)
            logout()
        } else if (current.time != currentTime) {
            val updated = current.copy(time = currentTime)
            _loggedInAccount.value = updated
            _allAccounts.value = _allAccounts.value.map { if (it.username == updated.username) updated else it }
            saveAccounts(false)
        }
    }

    /**
     * Returns false only when the username changes to one another entry already has; an unknown
     * oldUsername leaves the list unchanged but still saves and returns true.
     */
    override fun updateAccount(oldUsername: String, updated: AccountInfo): Boolean {
        // Only check for username conflict if the username is actually changing
        if (oldUsername != updated.username && _allAccounts.value.any { it.username == updated.username }) {
            return false
        }
        _allAccounts.value = _allAccounts.value.map {
            if (it.username == oldUsername) updated else it
        }
        if (_loggedInAccount.value?.username == oldUsername) {
            _loggedInAccount.value = updated
        }
        saveAccounts(true)
        return true
    }

    /**
     * Deleting the logged-in account logs out first, which already force-saves, then saves once
     * more.
     */
    override fun deleteAccount(username: String) {
        _allAccounts.value = _allAccounts.value.filter { it.username != username }
        if(_loggedInAccount.value?.username == username) {
            logout()
        }
        saveAccounts(true)
    }
}
