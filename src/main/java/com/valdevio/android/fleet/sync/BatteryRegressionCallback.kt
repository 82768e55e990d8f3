/*
 * Handles the reply to the battery regression query: the vehicle's regression arrives as a JSON
 * string, which is parsed into a version and a list of voltage, soc and dte points. The result is
 * stored as Gson JSON in batteryPrefs, and then an EventBus event is posted. A null data, vehicles
 * or regression string ends the handler quietly, and failures are ignored, so the stored copy
 * changes only after a complete parse.
 */
package com.valdevio.android.fleet.sync

import android.content.Context
import com.apollographql.apollo.ApolloCall
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.exception.ApolloException
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.valdevio.android.fleet.event.BusEvent
import com.valdevio.android.fleet.model.BatteryRegressionData
import com.valdevio.android.fleet.model.BatteryRegressionDataPoint
import com.valdevio.scripts.FetchBatteryRegressionDataByVinQuery
import org.greenrobot.eventbus.EventBus

internal class BatteryRegressionCallback(private val context: Context) :
    ApolloCall.Callback<FetchBatteryRegressionDataByVinQuery.Data?>() {
    override fun onResponse(response: Response<FetchBatteryRegressionDataByVinQuery.Data?>) {
        val data = response.data ?: return
        val vehicles = data.vehicles() ?: return
        val regJson = vehicles.batteryRegressionData() ?: return
        val regression = JsonParser.parseString(regJson).asJsonObject
        val dataPoints = regression.getAsJsonArray("data")
        val batteryRegressionData = BatteryRegressionData()
        val regressionPoints: ArrayList<BatteryRegressionDataPoint> = java.util.ArrayList()
        batteryRegressionData.version = regression["version"].asInt
        // Points keep the order of the "data" array; an empty array stores a regression with a
        // version and no points.
        for (dataPoint in dataPoints) {
            val dataPt = BatteryRegressionDataPoint()
            dataPt.voltage = dataPoint.asJsonObject["voltage"].asDouble
            dataPt.soc = dataPoint.asJsonObject["soc"].asDouble
            dataPt.dte = dataPoint.asJsonObject["dte"].asDouble
            regressionPoints.add(dataPt)
        }
        batteryRegressionData.dataPoints = regressionPoints
        // apply() updates the in-memory preferences at once, so a subscriber that reads
        // battery_regression_data_key after the event below already sees the new value.
        context.getSharedPreferences("batteryPrefs", Context.MODE_PRIVATE).edit()
            .putString("battery_regression_data_key", Gson().toJson(batteryRegressionData))
            .apply()
        EventBus.getDefault().post(BusEvent("network_event_battery_regression_data_refreshed"))
    }

    override fun onFailure(e: ApolloException) {
    }
}
