/*
 * Reads the cached Device and Vehicle back from private SharedPreferences, where each is kept as a
 * Gson JSON string; callers reach them as PrefsStore.reader, and both readers return null instead
 * of throwing when nothing is stored or parsing fails.
 */
package com.valdevio.android.fleet.storage

import android.content.Context
import com.google.gson.Gson
import com.valdevio.android.fleet.model.Device
import com.valdevio.android.fleet.model.Vehicle

class PrefsStore {
    companion object reader {
        fun readDevice(context: Context): Device? {
            val pref = context.getSharedPreferences(
                "devicePrefs", Context.MODE_PRIVATE
            )
            // A missing key returns null before any Gson work is done.
            val deviceJson = pref.getString("device_json_data_key", null) ?: return null
            return try {
                Gson().fromJson<Device>(deviceJson, Device::class.java)
            } catch (ignored: Exception) {
                null
            }
        }

        fun readVehicle(context: Context): Vehicle? {
            val pref = context.getSharedPreferences(
                "vehiclePrefs", Context.MODE_PRIVATE
            )
            val vehicleJson = pref.getString("vehicle_json_key", null) ?: return null
            return try {
                Gson().fromJson<Vehicle>(vehicleJson, Vehicle::class.java)
            } catch (ignored: Exception) {
                null
            }
        }
    }
}
