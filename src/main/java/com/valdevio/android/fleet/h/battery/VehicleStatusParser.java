package com.valdevio.android.fleet.h.battery;

import android.content.Context;

import timber.log.Timber;

/**
 * Parses one live frame with the "read" layout. A frame the layout does not fit (a field past the
 * data, bad hex) and a missing layout both give null.
 */
public class VehicleStatusParser {
    private final Context context;
    private final String liveHex;

    public VehicleStatusParser(Context context, String liveHex) {
        this.context = context;
        this.liveHex = liveHex;
    }

    /** Uses mode; when mode is null, parses the stored "read" format into FrameParseMode.current. */
    public VehicleStatus2 parse(FrameParseMode mode) {
        if (mode == null) {
            mode = FrameParseMode.load(context, "bluetooth_controller_read_format_key");
            FrameParseMode.current = mode;
        }
        if (mode == null) return null;
        try {
            int[] bytes = FrameParseMode.bytes(liveHex);
            VehicleStatus2 status = new VehicleStatus2();
            mode.fill(status, bytes, 0, bytes.length - 2);
            return status;
        } catch (RuntimeException e) {
            Timber.w(e, "live frame not parsed: %s", liveHex);
            return null;
        }
    }
}
