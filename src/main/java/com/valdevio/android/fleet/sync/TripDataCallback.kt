/*
 * Parses the trip list returned by the REST call in FleetDataSync.fetchTripData, stores it as Gson
 * JSON in tripPrefs and posts an EventBus event. Only HTTP 200 with a body is handled, and any
 * other status returns without touching either flag. A transport failure clears only
 * trip_data_is_refreshing and leaves trip_data_needs_refresh as it was.
 */
package com.valdevio.android.fleet.sync

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.valdevio.android.fleet.event.BusEvent
import com.valdevio.android.fleet.model.TripDataFeed
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

internal class TripDataCallback(private val context: Context) : Callback<ResponseBody?> {
    /**
     * Subclassing TypeToken keeps the generic list type at runtime, so Gson builds TripDataFeed
     * elements rather than plain maps.
     */
    private class TripListType : TypeToken<ArrayList<TripDataFeed?>?>()

    override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
        if (response.code() != 200 || response.body() == null) return
        val body = response.body()!!
        /**
         * string() consumes the body, so it is read only once here; the top-level object must hold
         * a "trips" array, or the next line throws.
         */
        val jsonObject = JsonParser.parseString(body.string()).asJsonObject
        val trips = jsonObject["trips"].asJsonArray
        val tripList = Gson().fromJson<ArrayList<TripDataFeed?>>(
            trips.toString(),
            TripListType().type
        )
        /**
         * Copying into a new list means an empty "trips" array still stores "[]" and reports a
         * size of 0.
         */
        val tripFeed = ArrayList<TripDataFeed?>()
        for (currFeed in tripList) {
            tripFeed.add(currFeed)
        }

        /**
         * The needs-refresh and refreshing flags are cleared in a separate edit before the list is
         * written.
         */
        context.getSharedPreferences("tripPrefs", Context.MODE_PRIVATE).edit()
            .putBoolean("trip_data_needs_refresh", false)
            .putBoolean("trip_data_is_refreshing", false)
            .apply()
        context.getSharedPreferences("tripPrefs", Context.MODE_PRIVATE).edit()
            .putString("trip_data_key", Gson().toJson(tripFeed))
            .apply()
        Timber.e("Trip Data refreshed " + tripFeed.size)
        EventBus.getDefault().post(BusEvent("network_event_trip_data_refreshed"))
    }

    override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
        context.getSharedPreferences("tripPrefs", Context.MODE_PRIVATE).edit()
            .putBoolean("trip_data_is_refreshing", false)
            .apply()
    }
}
