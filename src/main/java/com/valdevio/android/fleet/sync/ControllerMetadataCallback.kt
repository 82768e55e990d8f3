/*
 * Stores a downloaded controller metadata document under a preference key chosen by the request's
 * tag, and clears the in-progress flag that FleetDataSync.downloadControllerMetadata set before
 * sending. Each of the tags read, log, write, vehicleControl and batteryAdcLog maps to one
 * bluetoothPrefs key and one DownloadStateStore flag. onResponse and onFailure must list the same
 * tags so that every flag that gets set is also cleared. A stored document is announced by an
 * EventBus post whose name carries the tag.
 */
package com.valdevio.android.fleet.sync

import android.content.Context
import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.valdevio.android.fleet.event.BusEvent
import com.valdevio.android.fleet.helper.DownloadStateStore
import com.valdevio.scripts.DownloadControllerMetadataQuery
import org.greenrobot.eventbus.EventBus

/**
 * tag selects both the preference key and the flag, and it must match one of the five strings
 * exactly, with case counting.
 */
internal class ControllerMetadataCallback(private val tag: String, private val context: Context) :
    ApolloCall.Callback<DownloadControllerMetadataQuery.Data?>() {
    override fun onResponse(response: Response<DownloadControllerMetadataQuery.Data?>) {
        // A response without data or metadata counts as a failure: the flag is cleared, no event is
        // posted, and previously stored metadata stays.
        val data = response.data ?: return onFailure(ApolloException("no data"))
        val metadata = data.metadata() ?: return onFailure(ApolloException("no metadata"))
        val controller = metadata.controller()
        // An unknown tag writes nothing and clears no flag, yet the event below is still posted
        // for it.
        if (tag == "read") {
            context.getSharedPreferences("bluetoothPrefs", Context.MODE_PRIVATE).edit()
                .putString("bluetooth_controller_read_format_key", controller)
                .apply()
            DownloadStateStore.getInstance(context)
                .saveBoolean("isReadDataDownloadInProgressKey", false)
        } else if (tag == "log") {
            context.getSharedPreferences("bluetoothPrefs", Context.MODE_PRIVATE).edit()
                .putString("bluetooth_controller_log_format_key", controller)
                .apply()
            DownloadStateStore.getInstance(context)
                .saveBoolean("isLogDataDownloadInProgressKey", false)
        } else if (tag == "write") {
            context.getSharedPreferences("bluetoothPrefs", Context.MODE_PRIVATE).edit()
                .putString("bluetooth_controller_write_format_key", controller)
                .apply()
            DownloadStateStore.getInstance(context)
                .saveBoolean("isParamWriteDataDownloadInProgressKey", false)
        } else if (tag == "vehicleControl") {
            context.getSharedPreferences("bluetoothPrefs", Context.MODE_PRIVATE).edit()
                .putString("bluetooth_vehicle_control_json_key", controller)
                .apply()
            DownloadStateStore.getInstance(context)
                .saveBoolean("isVehicleControlDataDownloadInProgressKey", false)
        } else if (tag == "batteryAdcLog") {
            context.getSharedPreferences("bluetoothPrefs", Context.MODE_PRIVATE).edit()
                .putString("bluetooth_battery_adc_log_json_key", controller)
                .apply()
            DownloadStateStore.getInstance(context)
                .saveBoolean("isBatteryAdcLogDataDownloadInProgressKey", false)
        }
        // The event name is a fixed prefix with the tag appended, so tag "log" gives a name ending
        // in "log"; subscribers must match the whole string to tell the downloads apart.
        EventBus.getDefault()
            .post(BusEvent("network_event_controller_metadata_file_downloaded-1del-1m-1ter" + tag))
    }

    /**
     * Clears only the flag: metadata stored by an earlier download stays and no event is posted,
     * so a failed download shows only as its flag turning false.
     */
    override fun onFailure(e: ApolloException) {
        if (tag == "read") {
            DownloadStateStore.getInstance(context)
                .saveBoolean("isReadDataDownloadInProgressKey", false)
        } else if (tag == "log") {
            DownloadStateStore.getInstance(context)
                .saveBoolean("isLogDataDownloadInProgressKey", false)
        } else if (tag == "write") {
            DownloadStateStore.getInstance(context)
                .saveBoolean("isParamWriteDataDownloadInProgressKey", false)
        } else if (tag == "vehicleControl") {
            DownloadStateStore.getInstance(context)
                .saveBoolean("isVehicleControlDataDownloadInProgressKey", false)
        } else if (tag == "batteryAdcLog") {
            DownloadStateStore.getInstance(context)
                .saveBoolean("isBatteryAdcLogDataDownloadInProgressKey", false)
        }
    }
}
