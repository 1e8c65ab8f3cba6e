/*
 * Builds MainViewModel directly on the application, without an activity, and checks the rules it
 * keeps. These cover turning coins into minutes and revenue, the operation mode the flavor forces,
 * revenue sums by period, settings that persist across instances, pinned apps, and the
 * deep-freeze, network-lock, volume and reboot guards. Results are read from the view model's
 * state, from SecurePreferences, and from broadcasts or toasts through Robolectric shadows. Timed
 * rules are driven with advance on the main looper.
 */
package com.alrevel.device_rental

import android.media.AudioManager
import android.content.Context
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import com.alrevel.device_rental.TestSupport.advance
import com.alrevel.device_rental.TestSupport.broadcasts
import com.alrevel.device_rental.TestSupport.prefs
import com.alrevel.device_rental.TestSupport.waitUntil
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Rules the jobs rest on, through MainViewModel as MainActivity uses it (J13, J14, J16). */
@RunWith(RobolectricTestRunner::class)
class ViewModelTest {
    /**
     * Lazy, so app() and its singleton reset run when setUp first builds the view model for each
     * test instance.
     */
    private val app by lazy { TestSupport.app() }
    private lateinit var vm: MainViewModel

    @Before
    fun setUp() {
        vm = MainViewModel(app)
    }

    @Test
    fun coinsInASessionBecomeMinutesByTheRatesAndFinalizeAddsThem() {
        // The mode is set on the state directly, since setOperationMode refuses changes while the
        // flavor forces one.
        vm.operationMode.intValue = 1
        vm.updateRates(5, 30, 70, 180)
        assertEquals(1, broadcasts("SYNC_RATES").size)
        vm.isAddCoinDialogVisible.value = true
        vm.onCoinInserted(27) // one 20, one 5, two 1s
        // Each coin is priced by the rates just set (1 → 5, 5 → 30, 10 → 70, 20 → 180), so 180 +
        // 30 + 5 + 5 = 220 minutes. Revenue counts the 27 itself.
        assertEquals(180 + 30 + 2 * 5, vm.pendingMinutes.intValue)
        assertEquals(27L, vm.dailyRevenue.value)
        vm.finalizeAddCoin()
        // Finalizing sends one ADD_TIME with the whole pending total and closes the dialog.
        assertEquals(220, broadcasts("ADD_TIME").single().getIntExtra("minutes", 0))
        assertFalse(vm.isAddCoinDialogVisible.value)
    }

    @Test
    fun chargeModeCountsCoinsAsMinutesWithoutRevenue() {
        // Left unset, the mode is 2, the one the flavor forces. There a coin of 3 gives 3 minutes
        // and no revenue.
        assertEquals(2, vm.operationMode.intValue)
        vm.isAddCoinDialogVisible.value = true
        vm.onCoinInserted(3)
        assertEquals(3, vm.pendingMinutes.intValue)
        assertEquals(0L, vm.totalRevenueOverall.value)
    }

    @Test
    fun operationModeIsRefusedWhileTheFlavorForcesOne() {
        vm.setOperationMode(1)
        assertEquals(2, vm.operationMode.intValue)
        // Nothing is written under operation_mode when the change is refused.
        assertFalse(prefs().contains("operation_mode"))
    }

    @Test
    fun revenueSumsDayWeekAndMonthAndResets() {
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val cal = Calendar.getInstance()
        cal.add(Calendar.DAY_OF_YEAR, -3)
        val threeDaysAgo = day.format(cal.time)
        cal.add(Calendar.DAY_OF_YEAR, -10)
        // Revenue is stored per day under revenue_amount_<yyyy-MM-dd>, with the days listed in
        // revenue_dates.
        prefs().edit().putLong("revenue_amount_$threeDaysAgo", 40).putLong("revenue_amount_${day.format(cal.time)}", 100)
            .putStringSet("revenue_dates", setOf(threeDaysAgo, day.format(cal.time))).commit()
        vm.updateRevenue(5)
        // Adding 5 today gives: day 5; week 5 + 40 (three days ago) = 45; month 45 + 100 (thirteen
        // days ago) = 145. The overall total is only 5, so the seeded days are not part of it.
        assertEquals(listOf(5L, 45L, 145L, 5L),
            listOf(vm.dailyRevenue.value, vm.weeklyRevenue.value, vm.monthlyRevenue.value, vm.totalRevenueOverall.value))
        vm.resetRevenueStats()
        assertEquals(listOf(0L, 0L, 0L, 0L),
            listOf(vm.dailyRevenue.value, vm.weeklyRevenue.value, vm.monthlyRevenue.value, vm.totalRevenueOverall.value))
    }

    @Test
    fun settingsAndCategoriesSurviveANewViewModel() {
        vm.updateRates(1, 6, 12, 25)
        vm.updateWaitTime(40)
        vm.updateAdminPassword("9876")
        vm.updateChargeProtectionSettings(30, 90)
        vm.addCategory("Arcade")
        vm.removeCategory("Social")
        vm.reorderCategories(vm.appCategories.value.indexOf("Arcade"), 0)
        vm.assignAppToCategory("com.example.game", "Arcade")
        // A second view model has to read every value back from storage.
        val again = MainViewModel(app)
        assertEquals(listOf(1, 6, 12, 25, 40), listOf(again.rate1, again.rate5, again.rate10, again.rate20, again.coinWaitTime).map { it.intValue })
        assertEquals("9876", again.adminPassword.value)
        assertEquals(30 to 90, again.chargeMinPercent.intValue to again.chargeMaxPercent.intValue)
        // Arcade, added last, was moved to the front; the rest keep their order without Social.
        assertEquals(listOf("Arcade", "Games", "Entertainment", "Productivity", "Utilities"), again.appCategories.value)
        assertEquals("Arcade", again.appCategoryMapping["com.example.game"])
    }

    @Test
    fun pinnedAppsLoadWithTheirLabelsAndCategories() {
        // Installs a package whose label is Racer, so the pinned list can show it by name.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.game"
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "com.example.game"; name = "Racer"; nonLocalizedLabel = "Racer" }
        })
        vm.assignAppToCategory("com.example.game", "Games")
        // com.example.gone is not installed, so it drops out of the loaded list. The list fills in
        // later, hence waitUntil.
        vm.savePinnedApps(setOf("com.example.game", "com.example.gone"))
        waitUntil { vm.pinnedApps.value.isNotEmpty() }
        assertEquals(listOf(AppInfo("Racer", "com.example.game", "Games")), vm.pinnedApps.value)
    }

    @Test
    fun deepFreezeClearsDataAfterSixtySecondsLockedAndNotInAdminMode() {
        // Time 0 counts as locked. With device owner and deep freeze both on, CLEAR_DATA does not
        // come at 59 seconds but comes once by 61.
        vm.onTimeTick(0)
        vm.setDeviceOwnerStatus(true)
        vm.updateDeepFreezeEnabled(true)
        advance(59_000)
        assertTrue(broadcasts("CLEAR_DATA").isEmpty())
        advance(2_000)
        assertEquals(1, broadcasts("CLEAR_DATA").size)

        // Time arriving and running out again starts a new locked period. In admin mode, though, a
        // full 61 seconds sends no further CLEAR_DATA.
        vm.onTimeTick(60)
        vm.onTimeTick(0)
        vm.setAdminMode(true)
        advance(61_000)
        assertEquals(1, broadcasts("CLEAR_DATA").size)
    }

    @Test
    fun networkLockNeedsLocationPermission() {
        // Without the location permission, the lock stays off and a toast says why.
        vm.updateNetworkLocked(true)
        assertFalse(vm.isNetworkLocked.value)
        assertEquals("Location permission is required to detect WiFi name", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun volumeLockMutesWhileTimeIsOutAndRestoresTheLevel() {
        val audio = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        vm.onTimeTick(0)
        // With time at 0, the lock mutes the music stream. Once time is back, syncVolume restores
        // the level 9 given here.
        vm.updateVolumeLock(true, 9)
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        vm.onTimeTick(120)
        vm.syncVolume()
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun rebootNeedsDeviceOwner() {
        // Without device-owner status, only a toast results.
        vm.rebootDevice()
        assertEquals("Reboot requires Device Owner permission", ShadowToast.getTextOfLatestToast())
    }
}
