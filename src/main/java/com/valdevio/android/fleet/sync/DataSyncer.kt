/*
 * Fetches the stored vehicle's latest snapshot from the fleet API and copies its speed and battery
 * charge into FleetSessionCache. fetchVehicleSnapshot builds a bearer header from the cached user
 * token, reads the vehicle from PrefsStore and enqueues an asynchronous call. StatusCallback then
 * parses the JSON envelope and saves values only when its status field is 200.
 */
package com.valdevio.android.fleet.sync

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.valdevio.android.fleet.graphql.FleetApi
import com.valdevio.android.fleet.helper.FleetSessionCache
import com.valdevio.android.fleet.model.DataFeedVehicleSnapshot
import com.valdevio.android.fleet.storage.PrefsStore
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DataSyncer {
    fun fetchVehicleSnapshot(context: Context) {
        var userToken = FleetSessionCache.getInstance(context).userToken
        val authorization = "Bearer $userToken"
            val api = FleetApi.createFleetApi()
        val vehicle = PrefsStore.reader.readVehicle(context)
        // No request is made when no vehicle is stored or its VIN is null or empty.
        if (vehicle != null && !vehicle.vin.isNullOrEmpty()) {
            val call = api.getVehicleSnapshot(
                vehicle.vin, authorization
            )
            call.enqueue(StatusCallback(context))
        }
    }

    class StatusCallback internal constructor(private val context: Context) : Callback<ResponseBody> {
        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            try {
                val text = response.body()!!.string()
                val json = JsonParser.parseString(text)
                    .asJsonObject
                // The HTTP code is not checked; only the status field inside the JSON body decides
                // whether data is read.
                val status = json["status"].asInt
                if (status == 200) {
                    val snapshot = Gson().fromJson<DataFeedVehicleSnapshot>(json["data"].toString(), DataFeedVehicleSnapshot::class.java)

                    val location = snapshot.location
                    if (location?.speed != null) {
                        FleetSessionCache.getInstance(context).saveLastKnownSpeed(location.speed!!.toFloat())
                    }
                    val battery = snapshot.battery
                    if (battery?.soc != null) {
                        var soc = battery.soc!!
                        // keep the state of charge within 0..100
                        soc = if (soc < 0L) 0L else if (soc > 100L) 100L else soc
                        // For example, a reported soc of 105 is saved as 100, and -3 is saved as
                        // 0.
                        FleetSessionCache.getInstance(context).saveBatteryStatus(soc)
                    }
                }
            } catch (e: Exception) {
            }
        }

        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}
    }
}
