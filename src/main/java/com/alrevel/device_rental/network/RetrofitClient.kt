/*
 * Builds one shared Retrofit implementation of LicenseApiService. It uses kotlinx JSON conversion
 * and an OkHttp client that passes every call through TokenVerifyInterceptor. The base URL is read
 * once, when the object is first initialised.
 */
package com.alrevel.device_rental.network

import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object RetrofitClient {
    // The "device_rental.license_url" setting points the licence server elsewhere, e.g. at a local stand-in
    private val BASE_URL = System.getProperty("device_rental.license_url") ?: "https://www.licensing-server.example/"

    /**
     * Unknown response fields are skipped, and nulls or invalid values for fields that have
     * defaults fall back to those defaults.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(TokenVerifyInterceptor())
        .build()

    // Lazy thread-safe Singleton initialization
    private val lazyInstance by lazy {
        // Retrofit rejects a base URL that does not end in "/", so an override set through the
        // property must end with one.
        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(okHttpClient)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()

        retrofit.create(LicenseApiService::class.java)
    }

    /**
     * The service is built on the first call, and every later call returns that same instance.
     */
    fun getInstance(): LicenseApiService {
        return lazyInstance
    }
}
