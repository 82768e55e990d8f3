/*
 * Builds a GraphQL client whose requests pass through an OkHttp client that carries the cached
 * user token via AuthInterceptor and logs at basic level, with DATETIME scalars mapped by
 * DateAdapter. Each call builds fresh clients and shares nothing.
 */
package com.valdevio.android.fleet.graphql

import android.content.Context
import com.apollographql.apollo.ApolloClient
import com.valdevio.android.fleet.R
import com.valdevio.android.fleet.api.AuthInterceptor
import com.valdevio.android.fleet.api.DateAdapter
import com.valdevio.android.fleet.helper.FleetSessionCache
import com.valdevio.scripts.type.CustomType
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

class ApolloClientProvider {

    companion object {

        fun createClient(context: Context): ApolloClient? {
            // With no cached token, null is returned and no client is built.
            val userToken = FleetSessionCache.getInstance(context).userToken
                ?: return null

            val loggingInterceptor = HttpLoggingInterceptor()
                .apply { level = HttpLoggingInterceptor.Level.BASIC }

            // Interceptors run in the order added, so the logger sees each request after
            // AuthInterceptor.
            val okHttpClient = OkHttpClient.Builder()
                .addInterceptor(AuthInterceptor(userToken))
                .addInterceptor(loggingInterceptor)
                .build()

            return ApolloClient.builder()
                .serverUrl(context.getString(R.string.server_link))
                .okHttpClient(okHttpClient)
                .addCustomTypeAdapter(CustomType.DATETIME, DateAdapter())
                .build()
        }
    }
}
