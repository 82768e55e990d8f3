/*
 * Settles the emergency SMS request: both outcomes first clear isSosSmsInProgressKey, which
 * FleetDataSync.sendEmergencySms set, and then isSosSmsSentKey records whether the send went
 * through.
 */
package com.valdevio.android.fleet.sync

import android.content.Context
import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.valdevio.android.fleet.helper.DownloadStateStore
import com.valdevio.scripts.SendEmergencySMSMutation

internal class SosSmsCallback(private val context: Context) : ApolloCall.Callback<SendEmergencySMSMutation.Data?>() {
    override fun onResponse(response: Response<SendEmergencySMSMutation.Data?>) {
        DownloadStateStore.getInstance(context).saveBoolean("isSosSmsInProgressKey", false)
        // A reply that carries GraphQL errors counts as not sent, even if it also holds data.
        if (response.errors != null && !response.errors!!.isEmpty()) {
            DownloadStateStore.getInstance(context).saveBoolean("isSosSmsSentKey", false)
            return
        }
        // Only on success is the crash timestamp in appPrefs reset to 0 and the send time stored
        // in networkingPrefs, in epoch milliseconds.
        context.getSharedPreferences("appPrefs", Context.MODE_PRIVATE).edit()
            .putLong("crash_timestamp_key", 0)
            .apply()
        DownloadStateStore.getInstance(context).saveBoolean("isSosSmsSentKey", true)
        context.getSharedPreferences("networkingPrefs", Context.MODE_PRIVATE)
            .edit()
            .putLong("smsSentTimestampKey", System.currentTimeMillis())
            .apply()
    }

    override fun onFailure(e: ApolloException) {
        DownloadStateStore.getInstance(context).saveBoolean("isSosSmsInProgressKey", false)
        DownloadStateStore.getInstance(context).saveBoolean("isSosSmsSentKey", false)
    }
}
