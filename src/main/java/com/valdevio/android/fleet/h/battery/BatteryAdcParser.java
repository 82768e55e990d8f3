package com.valdevio.android.fleet.h.battery;

import android.content.Context;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Parses one battery ADC log frame with the "batteryAdcLog" layout: its non-zero records, each
 * with isTimeStampTrue set to the frame's verified bit (1 or 0). A missing layout or a frame it
 * does not fit gives null.
 */
public class BatteryAdcParser {
    private final Context context;

    public BatteryAdcParser(Context context) {
        this.context = context;
    }

    public ArrayList<BatteryAdcParameters> parse(String hex) {
        FrameParseMode format = FrameParseMode.load(context, "bluetooth_battery_adc_log_json_key");
        if (format == null) return null;
        try {
            int[] bytes = FrameParseMode.bytes(hex);
            long verified = format.isVerified(bytes) ? 1L : 0L;
            ArrayList<BatteryAdcParameters> records = new ArrayList<>();
            for (int offset : format.recordOffsets(bytes)) {
                BatteryAdcParameters record = new BatteryAdcParameters();
                format.fill(record, bytes, offset, offset + format.size);
                record.setTimeStampTrue(verified);
                records.add(record);
            }
            return records;
        } catch (RuntimeException e) {
            Timber.w(e, "battery ADC frame not parsed: %s", hex);
            return null;
        }
    }
}
