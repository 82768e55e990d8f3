/*
 * Robolectric checks of the service's BLE link once it is running and connected at firmware 1.2.0.
 * Notified frames must become bus events named after their characteristic, carrying the value as
 * spaced hex. A refused characteristic write must post an OBD write failure and leave the
 * OTA-in-progress flag false. The recorded events are emptied after setup, so each test sees only
 * the events its own steps cause.
 */
package com.valdevio.android.fleet.ble;

import static com.valdevio.android.fleet.services.VehicleHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.valdevio.android.fleet.services.VehicleHarness;
import com.valdevio.scripts.type.DeviceStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** VehicleBleManager's own rules, through the running service's link. */
@RunWith(RobolectricTestRunner.class)
public class VehicleBleManagerTest {
    final VehicleHarness h = new VehicleHarness();

    @Before
    public void connect() {
        h.cacheDevice(DeviceStatus.ACTIVATED, "1.2.0");
        h.start();
        h.connect("1.2.0");
        // Without this clear, connect events would fill the first indexes and the index checks
        // below would fail.
        h.events.clear();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void eachNotifiedFrameIsPostedUnderItsCharacteristicsEventAsSpacedHex() {
        h.notifyFrame(LOG, new byte[]{0x0A, 0x00, (byte) 0xFF});
        h.notifyFrame(ADC, new byte[]{(byte) 0xC4});
        // An empty value is dropped: the service reads a payload after the delimiter.
        h.notifyFrame(LIVE, new byte[0]);
        // Each byte becomes two uppercase hex digits and the digits are joined by single spaces,
        // so 0x0A, 0x00 and 0xFF give "0A 00 FF".
        assertEquals("obd_event_offline_data" + DELIMITER + "0A 00 FF", h.events.get(0));
        assertEquals("obd_event_battery_adc_offline_data" + DELIMITER + "C4", h.events.get(1));
        assertTrue(h.events.stream().noneMatch(e -> e.startsWith("obd_event_live_data")));
    }

    @Test
    public void refusedWritesReportAnObdFailureAndClearTheOtaFlag() throws IOException {
        // A three-byte image in the app's external ota folder gives the later OTA request a file
        // to write.
        try (FileOutputStream out = new FileOutputStream(new File(h.app.getExternalFilesDir("ota"), "external.bin"))) {
            out.write(new byte[]{1, 2, 3});
        }
        // From here on, characteristic writes on the shadow GATT return this result, which the
        // link reports as a refused write.
        shadowOf(h.gatt).setWriteCharacteristicResult(257);
        h.post("bt_event_request_write_vehicle_params" + DELIMITER + "01 02");
        assertTrue(h.events.contains("bt_event_obd_char_write_fail"));
        // The flag is read with a default of true, so the check below passes only when false is
        // stored, not when the key is absent.
        h.post("start_stm_external_ota");
        // startOta set the flag before its write; the refusal clears it again.
        assertFalse(h.app.getSharedPreferences("devicePrefs", Context.MODE_PRIVATE).getBoolean("device_firmware_version_update_in_progress", true));
    }
}
