/*
 * Contract for logging in and out, creating, deleting and editing accounts, with the logged-in
 * account and the full account list exposed as observable StateFlow values.
 */
package com.alrevel.device_rental

import kotlinx.coroutines.flow.StateFlow

interface AccountManager {
    /**
     * Holds null whenever no account is logged in.
     */
    val loggedInAccount: StateFlow<AccountInfo?>
    val allAccounts: StateFlow<List<AccountInfo>>

    fun login(username: String, password: String): Boolean
    fun createAndLogout(username: String, password: String, currentTime: Int): Boolean
    fun logout()
    fun deleteAccount(username: String)
    fun updateTime(currentTime: Int)
    fun updateAccount(oldUsername: String, updated: AccountInfo): Boolean
}
