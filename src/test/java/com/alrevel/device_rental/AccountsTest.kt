/*
 * Robolectric tests of local accounts and of login driven by MQTT. Results are observed through
 * the broadcasts the view model sends and the accounts.json file it writes. Those writes finish
 * off the test thread, so file checks poll with waitUntil instead of reading once.
 */
package com.alrevel.device_rental

import com.alrevel.device_rental.TestSupport.broadcasts
import com.alrevel.device_rental.TestSupport.prefs
import com.alrevel.device_rental.TestSupport.waitUntil
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** J9: local accounts through AccountManagerImpl, and the MQTT account replies. */
@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    private val app by lazy { TestSupport.app() }

    @Test
    fun createLoginSpendAndLogoutKeepsTheBalanceInAccountsJson() {
        val vm = MainViewModel(app)
        val accounts = vm.flavorConfig.accountManager
        assertTrue(accounts.createAndLogout("ann", "pw", 600))
        assertFalse("a taken username is refused", accounts.createAndLogout("ann", "other", 60))
        waitUntil { File(app.filesDir, "accounts.json").let { it.exists() && "ann" in it.readText() } }

        vm.isAccountDialogVisible.value = true
        vm.handleLoginLogout("ann", "pw")
        // Login hands the stored balance, 600, to the timer in a single SET_TIME broadcast and
        // closes the account dialog.
        assertEquals(600, broadcasts("SET_TIME").single().getIntExtra("time", 0))
        assertFalse(vm.isAccountDialogVisible.value)
        accounts.updateTime(420)
        // Empty credentials while logged in act as logout, and the 420 set by updateTime is what
        // ends up saved in accounts.json.
        vm.handleLoginLogout("", "")
        assertNull(accounts.loggedInAccount.value)
        // broadcasts counts every CLEAR_TIME sent since the test began, not only the one from this
        // logout.
        assertEquals(2, broadcasts("CLEAR_TIME").size)
        waitUntil { "420" in File(app.filesDir, "accounts.json").readText() }

        // The rename keeps the entry but sets its time to 0, so the following login is refused and
        // the delete then leaves the list empty.
        assertTrue(accounts.updateAccount("ann", AccountInfo("anna", "pw", 0)))
        waitUntil { "anna" in File(app.filesDir, "accounts.json").readText() }
        assertFalse("no time left, no login", accounts.login("anna", "pw"))
        accounts.deleteAccount("anna")
        assertTrue(accounts.allAccounts.value.isEmpty())
    }

    @Test
    fun accountTimeFromMqttLogsInAndAutoLogoutPublishesTheRest() {
        val vm = MainViewModel(app)
        vm.isLoggingIn.value = true
        vm.loginUsername.value = "bob"
        vm.loginPassword.value = "pw"
        // 125 seconds arrive as 2 minutes and 5 seconds in ADD_TIME, and the user name is saved to
        // preferences.
        vm.onAccountTimeReceived(125, "time/bob/pw")
        val add = broadcasts("ADD_TIME").single()
        assertEquals(2 to 5, add.getIntExtra("minutes", 0) to add.getIntExtra("seconds", 0))
        assertEquals("bob", prefs().getString("account_username", ""))

        // Without an MQTT connection, logout is refused with a toast and nothing is published.
        // After connecting and a tick of 90, the logout request carries remaining_time 90 and the
        // account's time topic is unsubscribed.
        vm.autoLogout()
        assertEquals("Logout Failed Server Offline", ShadowToast.getTextOfLatestToast())
        vm.isMqttConnected.value = true
        vm.onTimeTick(90)
        vm.autoLogout()
        val publish = broadcasts("PUBLISH_MQTT").single()
        assertEquals("logout/request", publish.getStringExtra("topic"))
        assertTrue("\"remaining_time\":90" in publish.getStringExtra("payload")!!)
        assertEquals("time/bob/pw", broadcasts("UNSUBSCRIBE_MQTT").single().getStringExtra("topic"))
        assertEquals("", vm.accountUsername.value)
    }
}
