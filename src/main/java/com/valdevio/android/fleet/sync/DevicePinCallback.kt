/*
 * Saves the device PIN from the device query reply in devicePrefs under device_pin_key. A missing
 * data, device, node or PIN leaves any PIN stored earlier in place, and failures are ignored.
 */
package com.valdevio.android.fleet.sync

import android.content.Context
import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.valdevio.scripts.FetchDeviceQuery

internal class DevicePinCallback(private val context: Context) :
    ApolloCall.Callback<FetchDeviceQuery.Data?>() {
    override fun onResponse(response: Response<FetchDeviceQuery.Data?>) {
        val data = response.data ?: return
        val device = data.device() ?: return
        val deviceObj = device.get() ?: return
        if (deviceObj.pin() != null) {
            val editor = context.getSharedPreferences("devicePrefs", Context.MODE_PRIVATE).edit()
            editor.putString("device_pin_key", deviceObj.pin()).apply()
        }
    }

    override fun onFailure(e: ApolloException) {
    }
}
