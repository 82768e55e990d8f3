package com.valdevio.android.fleet.helper.storage;

import android.content.Context;

import com.valdevio.android.fleet.helper.FleetSessionCache;
import com.valdevio.android.fleet.model.Device;

/**
 * The stored trip advice (navPrefs) and the firmware that the server last knew for the cached
 * device. Answers null without a context.
 */
public class TripAdviceStore {
    private final Context context;

    private TripAdviceStore(Context context) {
        this.context = context;
    }

    public static TripAdviceStore getInstance(Context context) {
        return context == null ? null : new TripAdviceStore(context);
    }

    public String getStoredFirmwareVersion() {
        Device device = FleetSessionCache.getInstance(context).getDevice();
        return device == null ? null : device.getFirmware();
    }

    public void clear() {
        context.getSharedPreferences("navPrefs", Context.MODE_PRIVATE).edit().remove("trip_advice_data_key").apply();
    }
}
