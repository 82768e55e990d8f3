/*
 * Declares Retrofit calls to the data feed for trips and vehicle snapshots, returning raw response
 * bodies with the Authorization token passed on each call; createFleetApi builds the
 * implementation.
 */
package com.valdevio.android.fleet.graphql

import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import java.util.concurrent.TimeUnit

interface FleetApi {

    /**
     * The leading slash resolves against the host root and drops any path in the base URL;
     * Retrofit omits a null vin or token from the request.
     */
    @GET("/v2/trips")
    fun getTrips(
        @Query("vin") vin: String?,
        @Query("first") first: Int,
        @Query("skip") skip: Int,
        @Header("Authorization") token: String?
    ): Call<ResponseBody>

    /**
     * This relative path is appended to the base URL's own path.
     */
    @GET("v2/vehicleSnapshot")
    fun getVehicleSnapshot(
        @Query("vin") vin: String?,
        @Header("Authorization") token: String?
    ): Call<ResponseBody>

    companion object {

        fun createFleetApi(): FleetApi {
            val logging = HttpLoggingInterceptor()
                .apply { level = HttpLoggingInterceptor.Level.BASIC }
            val httpClient = OkHttpClient.Builder().apply {
                connectTimeout(30, TimeUnit.SECONDS)
                readTimeout(30, TimeUnit.SECONDS)
                addInterceptor(logging)
            }.build()

            return Retrofit.Builder()
                .baseUrl(System.getProperty("fleet.datafeed.url", "https://datafeed.fleet.example/")!!)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
                .build()
                .create(FleetApi::class.java)
        }
    }
}
