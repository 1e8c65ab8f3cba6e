/*
 * Retrofit endpoints: a POST that sends a key and fingerprint with an apikey header, where only
 * the response status is returned, and a GET that reads update info from an absolute URL instead
 * of the base URL.
 */
package com.alrevel.device_rental.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Url

interface LicenseApiService {
    @POST("functions/v1/verify-license")
    suspend fun verifyLicense(
        @Header("apikey") apiKey: String,
        @Body request: LicenseRequest
    ): Response<Unit>

    /**
     * Fetch latest version info from any URL.
     */
    @GET
    suspend fun getUpdateInfo(@Url url: String): Response<UpdateInfo>
}
