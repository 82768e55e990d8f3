/*
 * Robolectric checks of layout-driven parsing and command building. Every layout is JSON stored in
 * bluetoothPrefs, and each test stores one before relying on it. Live frames go through
 * VehicleStatusParser and the cached FrameParseMode. Log and battery ADC frames split into
 * fixed-size records after a header byte. Control and lock commands follow a stored order or byte
 * codes. With no layout stored, the parsers give null and the builders throw
 * IllegalStateException.
 */
package com.valdevio.android.fleet.h.battery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.core.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The frame layouts and command formats, as stored in bluetoothPrefs. */
@RunWith(RobolectricTestRunner.class)
public class FrameRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * commit writes synchronously, so the stored layout is in place before the next parse or build
     * reads it.
     */
    private void store(String key, String json) {
        context.getSharedPreferences("bluetoothPrefs", Context.MODE_PRIVATE).edit().putString(key, json).commit();
    }

    /**
     * Each field gives a byte offset (at), an optional length (len, one byte when left out), a
     * divisor, signedness or a single bit. The parse below still succeeds with 'notAProperty',
     * which matches no status property.
     */
    private static final String READ = "{'fields': {'speed': {'at': 0}, 'batteryVoltage': {'at': 1, 'len': 2, 'div': 100},"
            + " 'batteryCurrent': {'at': 3, 'len': 2, 'div': 10, 'signed': true}, 'controllerTemperature': {'at': 5, 'signed': true},"
            + " 'timestamp': {'at': 6, 'len': 4}, 'isBrakeOn': {'at': 10, 'bit': 0}, 'isHeadlightOn': {'at': 10, 'bit': 6},"
            + " 'isLeftIndicatorOn': {'at': 10, 'bit': 7}, 'notAProperty': {'at': 0}}}";

    @Test
    public void liveValuesFollowTheReadLayout() {
        store("bluetooth_controller_read_format_key", READ);
        // Bytes 0C 12 D4 FF 38 F6 F0 00 00 01 41 00 07, minus the last two: speed 0x0C = 12;
        // voltage 0x12D4 = 4820 / 100 = 48.2; current 0xFF38 signed = -200 / 10 = -20; temperature
        // 0xF6 signed = -10; timestamp 0xF0000001, kept unsigned in a long; byte 10 = 0x41 sets
        // bits 0 and 6 but not 7. The odometer is absent, so it stays 0.
        VehicleStatus2 status = new VehicleStatusParser(context, "0C 12 D4 FF 38 F6 F0 00 00 01 41 00 07").parse(null);
        assertEquals(12f, status.getSpeed(), 0);
        assertEquals(48.2f, status.getBatteryVoltage(), 1e-4);
        assertEquals(-20f, status.getBatteryCurrent(), 1e-4);
        assertEquals(-10, status.getControllerTemperature());
        assertEquals(0xF0000001L, status.getTimestamp());
        assertTrue(status.isBrakeOn() && status.isHeadlightOn());
        assertFalse(status.isLeftIndicatorOn());
        assertEquals(0, status.getOdometer(), 0);
    }

    @Test
    public void theLiveLayoutIsKeptUntilResetAndAFrameItDoesNotFitGivesNull() {
        // Nothing is stored yet, so loading gives no layout and the parse gives null.
        assertNull(new VehicleStatusParser(context, "0C 00 00").parse(null));
        store("bluetooth_controller_read_format_key", "{'fields': {'speed': {'at': 0}, 'mode': {'at': 1}}}");
        assertEquals(12f, new VehicleStatusParser(context, "0C 02 00 00").parse(null).getSpeed(), 0);
        // Parsing with null loaded the stored layout and cached it here.
        FrameParseMode layout = FrameParseMode.current;
        store("bluetooth_controller_read_format_key", "{'fields': {'speed': {'at': 1}}}");
        // Passing the cached layout ignores the newly stored one: its 'mode' still reads byte 1,
        // 0x02, and the cache stays the same object.
        assertEquals(2, new VehicleStatusParser(context, "0C 02 00 00").parse(layout).getMode());
        assertSame(layout, FrameParseMode.current);
        // Byte 1 of a three-byte frame is the counter's first byte, never data.
        assertNull(new VehicleStatusParser(context, "0C 02 00").parse(layout));
        FrameParseMode.reset();
        // After reset the layout comes from storage again, so speed now reads byte 1 and gives 2.
        assertEquals(2f, new VehicleStatusParser(context, "0C 02 00 00").parse(FrameParseMode.current).getSpeed(), 0);
    }

    @Test
    public void logFramesGiveTheirNonZeroWholeRecordsAndTheVerifiedBit() {
        // Neither log layout is stored yet, so both parsers give null.
        assertNull(new OfflineDataParser(context).parse("01 00 00"));
        assertNull(new BatteryAdcParser(context).parse("01 00 00"));
        store("bluetooth_controller_log_format_key", "{'verified': {'at': 0, 'bit': 1}, 'start': 1, 'size': 3,"
                + " 'fields': {'timestamp': {'at': 0, 'len': 2}, 'batteryCurrent': {'at': 1, 'len': 2, 'div': 100, 'signed': true}}}");
        // Records at 1, 4 (all zero), 7; the bytes at 10 do not make a whole record; the counter ends the frame.
        Pair<Boolean, ArrayList<VehicleStatus2>> log = new OfflineDataParser(context).parse("02 00 FF 9C 00 00 00 01 00 05 07 07 FF FF");
        assertTrue(log.first);
        assertEquals(2, log.second.size());
        // The first record, 00 FF 9C at byte 1, gives timestamp 0x00FF and current 0xFF9C signed =
        // -100 / 100 = -1. Header byte 0x02 has bit 1 set, so the log counts as verified. The
        // record 01 00 05 at byte 7 gives timestamp 0x100.
        assertEquals(0xFF, log.second.get(0).getTimestamp());
        assertEquals(-1f, log.second.get(0).getBatteryCurrent(), 1e-4);
        assertEquals(0x100, log.second.get(1).getTimestamp());
        // Header 0x01 has bit 1 clear, so the log is not verified.
        assertFalse(new OfflineDataParser(context).parse("01 00 00 01 00 00").first);

        store("bluetooth_battery_adc_log_json_key", "{'verified': {'at': 0, 'bit': 0}, 'start': 1, 'size': 3,"
                + " 'fields': {'timestamp': {'at': 0}, 'batteryAdcVoltage': {'at': 1, 'len': 2, 'div': 100}}}");
        // The trailing two bytes are left out, so records fit at 1 and 4 only: 05 04 D2 gives
        // timestamp 5 and voltage 0x04D2 = 1234 / 100 = 12.34, and 06 00 00 gives timestamp 6.
        // Header bit 0 is set, so each record's flag is 1.
        ArrayList<BatteryAdcParameters> adc = new BatteryAdcParser(context).parse("01 05 04 D2 06 00 00 00 00");
        assertEquals(2, adc.size());
        assertEquals(1L, adc.get(0).isTimeStampTrue());
        assertEquals(12.34f, adc.get(0).getBatteryAdcVoltage(), 1e-4);
        assertEquals(6L, adc.get(1).getTimestamp());
        // Header 0x00 has bit 0 clear, so the record's flag is 0.
        assertEquals(0L, new BatteryAdcParser(context).parse("00 05 04 D2 00 00").get(0).isTimeStampTrue());
    }

    @Test
    public void controlParamsFollowTheWriteOrderWithUnsetValuesFromTheStatus() {
        VehicleStatus2 status = new VehicleStatus2();
        status.setCurrentLimit(40);
        status.setParkingOn(true);
        VehicleParamsCommandBuilder builder = new VehicleParamsCommandBuilder(status, context);
        builder.setSpeedLimit(25);
        builder.setCurrentLimit(null);
        builder.setHillAssistEnabled(true);
        // Building before any write format is stored throws.
        assertThrows(IllegalStateException.class, builder::build);
        store("bluetooth_controller_write_format_key", "{'order': ['parkingEnabled', 'speedLimit', 'currentLimit', 'hillAssistEnabled', 'eabsEnabled']}");
        // Bytes follow the stored order: parking on from the status gives 1, the speed limit set
        // here gives 25, the cleared current limit falls back to the status value 40, hill assist
        // gives 1, and eABS, set nowhere, gives 0.
        assertArrayEquals(new byte[]{1, 25, 40, 1, 0}, builder.build());
        builder.setSpeedLimit(256);
        // 256 does not fit in one byte, so the build throws.
        assertThrows(IllegalStateException.class, builder::build);
        store("bluetooth_controller_write_format_key", "{'order': ['topSpeed']}");
        // An order naming a property the builder does not know throws.
        assertThrows(IllegalStateException.class, builder::build);
    }

    @Test
    public void commandBytesComeFromTheVehicleControlFormat() {
        LockCommandBuilder builder = new LockCommandBuilder(context);
        // With no vehicle-control format stored, even the live-data request throws.
        assertThrows(IllegalStateException.class, builder::buildLiveDataRequest);
        store("bluetooth_vehicle_control_json_key", "{'liveDataRequest': 'D0', 'findVehicle': 'B0', 'vehicleLock': 'A1',"
                + " 'vehicleUnlock': 'A0', 'handleLock': 'E1'}");
        assertEquals((byte) 0xD0, builder.buildLiveDataRequest());
        assertEquals((byte) 0xB0, builder.buildFindVehicleCommand());
        assertArrayEquals(new byte[]{(byte) 0xA1}, builder.buildVehicleLockPacket(true));
        assertEquals((byte) 0xA0, builder.buildVehicleLockCommand(false));
        assertArrayEquals(new byte[]{(byte) 0xE1}, builder.buildHandleLockPacket(true));
        // The stored format holds only handleLock, and asking for the other state throws.
        assertThrows(IllegalStateException.class, () -> builder.buildHandleLockPacket(false));
    }
}
