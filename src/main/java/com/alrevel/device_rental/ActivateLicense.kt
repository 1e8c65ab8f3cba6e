/*
 * Activates a license by sending the key and device id through RetrofitClient inside
 * viewModelScope. On success it copies the activation into MainViewModel state and prefs, then
 * calls scheduleLicenseCheck. Every outcome, including thrown exceptions, ends in a toast.
 */
package com.alrevel.device_rental

import android.app.Application
import android.widget.Toast
import androidx.core.content.edit
import androidx.lifecycle.viewModelScope
import com.alrevel.device_rental.network.LicenseRequest
import com.alrevel.device_rental.network.RetrofitClient
import kotlinx.coroutines.launch

fun MainViewModel.verifyLicense(
    licenseKey: String,
    deviceId: String?
) {
    viewModelScope.launch {
        try {
            val response = RetrofitClient.getInstance().verifyLicense("YOUR_API_KEY", LicenseRequest(licenseKey, deviceId!!))
            // Only a successful HTTP status activates; the response body is not read on this path.
            if (response.isSuccessful) {
                isActivated.value = true
                activatedLicense.value = licenseKey

                // Writes the same two values to prefs under is_activated and activated_license in
                // one edit block.
                prefs.edit { putBoolean("is_activated", true)
                    putString("activated_license", licenseKey)
                }

                scheduleLicenseCheck()

                Toast.makeText(getApplication<Application>(), "Activation Successful", Toast.LENGTH_SHORT).show()
            } else {
                // The server's error text is shown as is, with Unknown error used when there is no
                // body.
                val errorBody = response.errorBody()?.string() ?: "Unknown error"
                Toast.makeText(getApplication<Application>(), "Activation Failed: $errorBody", Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Toast.makeText(getApplication<Application>(), "Network Error: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
