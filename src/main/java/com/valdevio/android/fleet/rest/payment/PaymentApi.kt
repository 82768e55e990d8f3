/*
 * Builds the payment service's Retrofit implementation on a fresh OkHttp client for each
 * createPaymentApi call, with 100 second connect and read timeouts, basic logging and Gson
 * conversion.
 */
package com.valdevio.android.fleet.rest.payment

import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

interface PaymentApi {

    companion object {
        /**
         * The trailing slash lets relative endpoint paths resolve under v1; without it, Retrofit
         * rejects the base URL.
         */
        private const val baseUrl = "https://payments.fleet.example/v1/"

        fun createPaymentApi(): PaymentApi {
            val logging = HttpLoggingInterceptor()
                .apply { level = HttpLoggingInterceptor.Level.BASIC }
            val httpClient = OkHttpClient.Builder().apply {
                connectTimeout(100, TimeUnit.SECONDS)
                readTimeout(100, TimeUnit.SECONDS)
                addInterceptor(logging)
            }.build()

            return Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
                .build()
                .create(PaymentApi::class.java)
        }
    }
}
