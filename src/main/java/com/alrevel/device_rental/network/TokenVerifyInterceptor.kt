/*
 * OkHttp interceptor that copies a request's apikey header into an Authorization bearer header.
 * Requests without apikey pass through untouched.
 */
package com.alrevel.device_rental.network

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sends a request's apikey header as its bearer token as well, which the verify endpoint checks.
 */
class TokenVerifyInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val apiKey = request.header("apikey") ?: return chain.proceed(request)
        // header() replaces any Authorization value already present instead of adding a second
        // one.
        return chain.proceed(request.newBuilder().header("Authorization", "Bearer $apiKey").build())
    }
}
