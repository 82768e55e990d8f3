/*
 * Adds a bearer Authorization header carrying the fixed token to every request passing through
 * this OkHttp interceptor.
 */
package com.valdevio.android.fleet.api

import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor(private val token: String) : Interceptor {
    private val headerName = "Authorization"
    private val headerPrefix = "Bearer "

    override fun intercept(chain: Interceptor.Chain): Response {
        // addHeader appends rather than replaces, so any Authorization header already on the
        // request stays alongside this one.
        val request = chain.request().newBuilder()
            .addHeader(headerName, headerPrefix + token)
            .build()

        return chain.proceed(request)
    }
}
