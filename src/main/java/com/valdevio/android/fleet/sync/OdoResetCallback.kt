package com.valdevio.android.fleet.sync

import android.content.Context
import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.valdevio.android.fleet.helper.FleetSessionCache
import com.valdevio.scripts.SetOdoResetFlagMutation

/**
 * Saves the device returned by the odo-reset mutation into the session cache.
 */
internal class OdoResetCallback(private val context: Context) :
    ApolloCall.Callback<SetOdoResetFlagMutation.Data?>() {
    override fun onResponse(response: Response<SetOdoResetFlagMutation.Data?>) {
        // A reply without data or vehicles (one with GraphQL errors) and failures are ignored and
        // leave the cache as it was.
        val data = response.data ?: return
        val vehicles = data.vehicles() ?: return
        val vehicle = vehicles.update()
        FleetSessionCache.getInstance(context).saveDeviceFromUpdate(vehicle)
    }

    override fun onFailure(e: ApolloException) {
    }
}
