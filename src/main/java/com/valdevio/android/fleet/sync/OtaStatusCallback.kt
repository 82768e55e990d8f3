/*
 * Clears device_firmware_version_update_in_progress in devicePrefs whenever the OTA status
 * mutation ends, whether it succeeded, failed or came back with GraphQL errors.
 */
package com.valdevio.android.fleet.sync

import android.content.Context
import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.valdevio.scripts.MarkOTAStatusMutation

internal class OtaStatusCallback(private val context: Context) :
    ApolloCall.Callback<MarkOTAStatusMutation.Data?>() {
    override fun onResponse(response: Response<MarkOTAStatusMutation.Data?>) {
        context.getSharedPreferences("devicePrefs", Context.MODE_PRIVATE).edit()
            .putBoolean("device_firmware_version_update_in_progress", false)
            .apply()
    }

    override fun onFailure(e: ApolloException) {
        context.getSharedPreferences("devicePrefs", Context.MODE_PRIVATE).edit()
            .putBoolean("device_firmware_version_update_in_progress", false)
            .apply()
    }
}
