/*
 * A background job that rechecks a stored license with a server and clears the activation when the
 * server rejects it. doWork reads the activation flag and license from SecurePreferences, sends
 * them with the device's Android ID, and maps the reply to a WorkManager result. A valid or
 * rejected license gives success; other failures and exceptions give retry. On rejection,
 * deactivateDevice wipes the stored activation state and pinned packages, then sends an in-app
 * broadcast.
 */
package com.alrevel.device_rental

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.alrevel.device_rental.network.LicenseRequest
import com.alrevel.device_rental.network.RetrofitClient

class LicenseWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val prefs = SecurePreferences.get(applicationContext)
        val isActivated = prefs.getBoolean("is_activated", false)
        val license = prefs.getString("activated_license", "") ?: ""

        // With no activation or an empty license there is nothing to verify, and success stops
        // WorkManager from rescheduling.
        if (!isActivated || license.isEmpty()) {
            return Result.success()
        }

        val deviceId = Settings.Secure.getString(applicationContext.contentResolver, Settings.Secure.ANDROID_ID)

        try {
            val apiService = RetrofitClient.getInstance()
            val response = apiService.verifyLicense(
                "YOUR_API_KEY",
                LicenseRequest(license, deviceId!!)
            )

            if (response.isSuccessful) {
                // License is still valid.
                Log.d("LicenseWorker", "License check successful")
                return Result.success()
            } else {
                val code = response.code()
                // Only 404, 401 and 403 count as a final rejection; any other code, such as 500,
                // falls through to retry.
                if (code == 404 || code == 401 || code == 403) {
                    Log.e("LicenseWorker", "License check failed with code $code. Deactivating device.")
                    deactivateDevice(prefs)
                    return Result.success()
                }
                Log.e("LicenseWorker", "License check failed with code $code. Retrying...")
                return Result.retry()
            }
        } catch (e: Exception) {
            Log.e("LicenseWorker", "Error checking license", e)
            // Network errors and a null Android ID, thrown by the !! inside the try, both end here
            // and ask WorkManager to retry.
            return Result.retry()
        }
    }

    private fun deactivateDevice(prefs: SharedPreferences) {
        prefs.edit().apply {
            putBoolean("is_activated", false)
            putString("activated_license", "")
            putStringSet("pinned_packages", emptySet())
            // apply writes the edits asynchronously, so the worker is not blocked on disk.
            apply()
        }

        val intent = Intent("com.example.jds_client.LICENSE_DEACTIVATED")
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(applicationContext.packageName)
        applicationContext.sendBroadcast(intent)
    }
}
