/*
 * Turns named vehicle actions into single command bytes. Each public builder picks a name and
 * passes it to command, which reads the stored vehicleControl JSON from bluetoothPrefs again on
 * every call, so a format stored after the builder was made is still used.
 */
package com.valdevio.android.fleet.h.battery;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * One-byte vehicle commands from the "vehicleControl" format, a JSON object of two-digit hex
 * bytes by name (liveDataRequest, findVehicle, vehicleLock, vehicleUnlock, handleLock,
 * handleUnlock). Throws IllegalStateException when the format or the byte is missing or unusable.
 */
public class LockCommandBuilder {
    private final Context context;

    public LockCommandBuilder(Context context) {
        this.context = context;
    }

    public byte buildFindVehicleCommand() {
        return command("findVehicle");
    }

    public byte buildVehicleLockCommand(boolean lock) {
        return command(lock ? "vehicleLock" : "vehicleUnlock");
    }

    public byte buildLiveDataRequest() {
        return command("liveDataRequest");
    }

    public byte[] buildVehicleLockPacket(boolean lock) {
        return new byte[]{buildVehicleLockCommand(lock)};
    }

    public byte[] buildHandleLockPacket(boolean lock) {
        return new byte[]{command(lock ? "handleLock" : "handleUnlock")};
    }

    private byte command(String name) {
        String json = context.getSharedPreferences("bluetoothPrefs", Context.MODE_PRIVATE).getString("bluetooth_vehicle_control_json_key", null);
        if (json == null) throw new IllegalStateException("no vehicleControl format stored");
        String hex;
        try {
            // If the stored text is not a JSON object, fromJson or get throws, and getAsString can
            // throw on a value that is not a primitive; command rethrows these as
            // IllegalStateException.
            JsonElement value = new Gson().fromJson(json, JsonObject.class).get(name);
            hex = value == null || value.isJsonNull() ? null : value.getAsString().trim();
        } catch (RuntimeException e) {
            throw new IllegalStateException("vehicleControl format unreadable", e);
        }
        // A value of one or two hex digits passes, so "7" gives 0x07 and "FF" parses to 255 and
        // casts to byte -1, while "0x1F" or "100" fail the match.
        if (hex == null || !hex.matches("[0-9A-Fa-f]{1,2}")) throw new IllegalStateException("vehicleControl format has no byte for " + name);
        return (byte) Integer.parseInt(hex, 16);
    }
}
