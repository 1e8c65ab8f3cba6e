/*
 * Tests licence activation, the periodic licence worker, and the update check and download. A JDK
 * HttpServer on a loopback port serves the update metadata. Replies arrive on background threads,
 * so results are read only after waitUntil sees a toast or a flag change. Each test gets a fresh
 * server, which is stopped afterwards.
 */
package com.alrevel.device_rental

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.provider.Settings
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.alrevel.device_rental.TestSupport.broadcasts
import com.alrevel.device_rental.TestSupport.prefs
import com.alrevel.device_rental.TestSupport.waitUntil
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast

/** J10 against the licence server stand-in, J11 with the update file served from this machine. */
@RunWith(RobolectricTestRunner::class)
class LicenseAndUpdateTest {
    /**
     * Port 0 lets the OS pick a free port, which is read back from server.address wherever a URL
     * is built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }

    @After
    fun tearDown() = server.stop(0)

    private fun serveUpdate(versionCode: Int): MainViewModel {
        // Answers with the given version_code and a download_url pointing back at this same
        // server.
        server.createContext("/app.json") { exchange ->
            val body = """{"version_code":$versionCode,"version_name":"2.0","download_url":"http://127.0.0.1:${server.address.port}/app.apk"}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        System.setProperty("device_rental.update_url", "http://127.0.0.1:${server.address.port}/app.apk")
        return MainViewModel(TestSupport.app())
    }

    @Test
    fun refusedLicenseLeavesTheDeviceInactiveAndSaysWhy() {
        val app = TestSupport.app()
        // Setting a device id lets the activation request go out. The refusal's JSON body,
        // starting with an error key, appears in the toast, and nothing is stored as activated.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        val vm = MainViewModel(app)
        vm.verifyLicense("KEY-1")
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Activation Failed: {\"error\""))
        assertFalse(vm.isActivated.value)
        assertFalse(prefs().getBoolean("is_activated", false))
    }

    @Test
    fun licenseWorkerRevokesARefusedLicenseRetriesAFailedCheckAndLeavesAnInactiveDeviceAlone() = runBlocking {
        val app = TestSupport.app()
        val worker = { TestListenableWorkerBuilder<LicenseWorker>(app).build() }
        // With nothing activated, the worker succeeds without checking or broadcasting anything.
        assertEquals(ListenableWorker.Result.success(), worker().doWork())
        assertTrue(broadcasts("LICENSE_DEACTIVATED").isEmpty())

        prefs().edit().putBoolean("is_activated", true).putString("activated_license", "KEY-1")
            .putStringSet("pinned_packages", setOf("com.example.game")).commit()
        // A check that fails before any answer (here: no device id) retries and keeps the licence
        assertEquals(ListenableWorker.Result.retry(), worker().doWork())
        assertTrue(prefs().getBoolean("is_activated", false))

        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        // With a device id, the check gets a refusal. The worker still succeeds, clears activation
        // and the pinned apps, and broadcasts LICENSE_DEACTIVATED once.
        assertEquals(ListenableWorker.Result.success(), worker().doWork())
        assertFalse(prefs().getBoolean("is_activated", true))
        assertTrue(prefs().getStringSet("pinned_packages", null)!!.isEmpty())
        assertEquals(1, broadcasts("LICENSE_DEACTIVATED").size)
    }

    @Test
    fun newerVersionOpensTheUpdateDialogAndTheDownloadEndsReadyToInstall() {
        val vm = serveUpdate(versionCode = 7)
        // Version 7 counts as newer here and opens the dialog with the served version name, while
        // 0 in the next test counts as up to date.
        vm.checkForUpdate()
        waitUntil { !vm.isCheckingUpdate.value }
        assertTrue(vm.isUpdateDialogVisible.value)
        assertEquals("2.0", vm.updateVersion.value)

        vm.startUpdate()
        val app = vm.getApplication<android.app.Application>()
        val dm = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The queued request is found by the id the view model keeps, and its URI must be the
        // served download_url.
        val request = shadowOf(dm).getRequest(vm.downloadId.value)
        assertEquals("http://127.0.0.1:${server.address.port}/app.apk", Shadow.extract<ShadowDownloadManager.ShadowRequest>(request).uri.toString())
        // The shadow DownloadManager writes no file, so one is created by hand at the flavor's APK
        // name before the download is marked successful.
        File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), vm.flavorConfig.apkFileName).writeText("apk")
        Shadow.extract<ShadowDownloadManager.ShadowRequest>(request).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        waitUntil { !vm.isDownloading.value }
        assertEquals("APK found and ready to install.", vm.updateStatusMessage.value)
        assertTrue(vm.isApkFound.value)

        vm.installLocalApk()
        // Installing starts an ACTION_VIEW activity, which is the installer intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun sameVersionIsUpToDateAndAMissingFileIsReported() {
        val vm = serveUpdate(versionCode = 0)
        vm.checkForUpdate()
        waitUntil { !vm.isCheckingUpdate.value }
        assertFalse(vm.isUpdateDialogVisible.value)
        assertEquals("App is up to date", ShadowToast.getTextOfLatestToast())

        // With the context removed, the server answers the metadata path with an error status,
        // which the check reports as a failure.
        server.removeContext("/app.json")
        vm.checkForUpdate()
        waitUntil { !vm.isCheckingUpdate.value }
        assertEquals("Failed to check for update", ShadowToast.getTextOfLatestToast())
    }
}
