/*
 * Builds one control-params write frame. The setters record overrides by name in values, and build
 * reads the stored write format's order array and emits one byte per entry: an override wins, and
 * otherwise fromStatus supplies the value from the status snapshot. The format is read again on
 * each build, so the frame length and byte order follow the order stored at that moment, and an
 * empty order gives an empty array. Overrides stay in place across repeated builds on the same
 * instance.
 */
package com.valdevio.android.fleet.h.battery;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The control-params frame from the "write" format: one byte per name in its "order" (flags 1 or
 * 0). A value not set, or set to null, is taken from the VehicleStatus2 given. Throws
 * IllegalStateException when the format is missing or unusable, names a value this builder does
 * not know, or a value does not fit one unsigned byte.
 */
public class VehicleParamsCommandBuilder {
    private final VehicleStatus2 status;
    private final Context context;
    /**
     * The map is keyed by the same names the order array uses. A setter called with null stores
     * null, and build treats that like a value never set.
     */
    private final Map<String, Object> values = new HashMap<>();

    public VehicleParamsCommandBuilder(VehicleStatus2 status, Context context) {
        // A null status becomes a default VehicleStatus2, so any name without an override falls
        // back to zero or false instead of failing.
        this.status = status == null ? new VehicleStatus2() : status;
        this.context = context;
    }

    public void setSpeedLimit(Integer value) { values.put("speedLimit", value); }
    public void setCurrentLimit(Integer value) { values.put("currentLimit", value); }
    public void setUnderVoltageLimit(Integer value) { values.put("underVoltageLimit", value); }
    public void setOverVoltageLimit(Integer value) { values.put("overVoltageLimit", value); }
    public void setZeroThrottleRegenLimit(Integer value) { values.put("zeroThrottleRegenLimit", value); }
    public void setBrakeRegenLimit(Integer value) { values.put("brakeRegenLimit", value); }
    public void setPickupControlLimit(Integer value) { values.put("pickupControlLimit", value); }
    public void setEabsEnabled(Boolean value) { values.put("eabsEnabled", value); }
    public void setRegenBrakingEnabled(Boolean value) { values.put("regenBrakingEnabled", value); }
    public void setHillAssistEnabled(Boolean value) { values.put("hillAssistEnabled", value); }
    public void setParkingEnabled(Boolean value) { values.put("parkingEnabled", value); }

    public byte[] build() {
        String json = context.getSharedPreferences("bluetoothPrefs", Context.MODE_PRIVATE).getString("bluetooth_controller_write_format_key", null);
        if (json == null) throw new IllegalStateException("no write format stored");
        JsonArray order;
        try {
            order = new Gson().fromJson(json, JsonObject.class).getAsJsonArray("order");
        } catch (RuntimeException e) {
            throw new IllegalStateException("write format unreadable", e);
        }
        if (order == null) throw new IllegalStateException("write format has no order");
        byte[] data = new byte[order.size()];
        for (int index = 0; index < data.length; index++) {
            // A numeric entry is read as its text, matches no key in values and is then rejected
            // by fromStatus as an unknown name.
            String name = order.get(index).getAsString();
            Object value = values.get(name);
            if (value == null) value = fromStatus(name);
            // Booleans become 1 or 0, and integers pass through. For example, order
            // ["speedLimit","eabsEnabled"] with setSpeedLimit(25) and a status whose isEabsOn is
            // true gives {0x19, 0x01}.
            int number = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : (Integer) value;
            // The range check runs before the cast, so 300 or -1 throws instead of wrapping, and
            // 255 is stored as byte -1, which reads back as 0xFF unsigned.
            if (number < 0 || number > 255) throw new IllegalStateException(name + " " + number + " does not fit one byte");
            data[index] = (byte) number;
        }
        return data;
    }

    private Object fromStatus(String name) {
        switch (name) {
            case "speedLimit": return status.getSpeedLimit();
            case "currentLimit": return status.getCurrentLimit();
            case "underVoltageLimit": return status.getUnderVoltageLimit();
            case "overVoltageLimit": return status.getOverVoltageLimit();
            case "zeroThrottleRegenLimit": return status.getZeroThrottleRegenLimit();
            case "brakeRegenLimit": return status.getBrakeRegenLimit();
            case "pickupControlLimit": return status.getPickupControlLimit();
            case "eabsEnabled": return status.isEabsOn();
            case "regenBrakingEnabled": return status.isRegenBrakingOn();
            case "hillAssistEnabled": return status.isHillAssistOn();
            case "parkingEnabled": return status.isParkingOn();
            default: throw new IllegalStateException("write format names unknown value " + name);
        }
    }
}
