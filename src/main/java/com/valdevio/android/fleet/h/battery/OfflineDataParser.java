package com.valdevio.android.fleet.h.battery;

import android.content.Context;

import androidx.core.util.Pair;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Parses one offline log frame with the "log" layout: the frame's verified bit and its non-zero
 * records. A missing layout or a frame it does not fit gives null.
 */
public class OfflineDataParser {
    private final Context context;

    public OfflineDataParser(Context context) {
        this.context = context;
    }

    public Pair<Boolean, ArrayList<VehicleStatus2>> parse(String hex) {
        FrameParseMode format = FrameParseMode.load(context, "bluetooth_controller_log_format_key");
        if (format == null) return null;
        try {
            int[] bytes = FrameParseMode.bytes(hex);
            ArrayList<VehicleStatus2> records = new ArrayList<>();
            for (int offset : format.recordOffsets(bytes)) {
                VehicleStatus2 record = new VehicleStatus2();
                format.fill(record, bytes, offset, offset + format.size);
                records.add(record);
            }
            return new Pair<>(format.isVerified(bytes), records);
        } catch (RuntimeException e) {
            Timber.w(e, "offline frame not parsed: %s", hex);
            return null;
        }
    }
}
