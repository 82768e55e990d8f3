/*
 * Checks how the connected service reacts to positions measured against the geofence stored in
 * prefs: lock and unlock commands on OBD and warnings on the image characteristic, which firmware
 * 5 changes and firmware 1.1 does not get. VehicleDisplayTest's connect, frame and packet builders
 * are reused. Each test connects, stores a fence, reports lock flags and an image code in a frame,
 * then delivers a position through the service's own location callback and reads the writes made
 * after that point. h.advance drives the delayed handle commands and clears.
 */
package com.valdevio.android.fleet.services;

import static com.valdevio.android.fleet.services.VehicleDisplayTest.BLANK;
import static com.valdevio.android.fleet.services.VehicleDisplayTest.INDICATOR;
import static com.valdevio.android.fleet.services.VehicleDisplayTest.connect;
import static com.valdevio.android.fleet.services.VehicleDisplayTest.frame;
import static com.valdevio.android.fleet.services.VehicleDisplayTest.imageFrom;
import static com.valdevio.android.fleet.services.VehicleDisplayTest.packet;
import static com.valdevio.android.fleet.services.VehicleDisplayTest.prefs;
import static com.valdevio.android.fleet.services.VehicleDisplayTest.screen;
import static com.valdevio.android.fleet.services.VehicleDisplayTest.textPackets;
import static com.valdevio.android.fleet.services.VehicleHarness.IMAGE;
import static com.valdevio.android.fleet.services.VehicleHarness.OBD;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.valdevio.android.fleet.R;
import com.valdevio.android.fleet.model.GeoFencing;
import com.valdevio.scripts.type.FenceType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The geofence of the running, connected service: a fix against the stored fence. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VehicleGeofenceTest {
    /**
     * These are bits 0, 1 and 2 of the flags byte, as laid out by VehicleDisplayTest.connect.
     */
    static final int LOCKED = 1, HANDLE_LOCKED = 2, AUTO_LOCK = 4;
    /**
     * 12.99 lies about 2.2 km north of the centre, outside the 500 m radius; longitude 77.591 lies
     * about 110 m east, inside it.
     */
    static final GeoFencing CIRCLE = new GeoFencing("f1", FenceType.RADIAL, 500.0, null, new LatLng(12.97, 77.59), "depot");
    /** A U: arms at longitude 77.50–77.51 and 77.52–77.53 joined below latitude 12.91; the notch is inside its bounding box. */
    static final GeoFencing U = new GeoFencing("f2", FenceType.POLYGON, null, new ArrayList<>(Arrays.asList(new LatLng(12.90, 77.50),
            new LatLng(12.90, 77.53), new LatLng(12.93, 77.53), new LatLng(12.93, 77.52), new LatLng(12.91, 77.52),
            new LatLng(12.91, 77.51), new LatLng(12.93, 77.51), new LatLng(12.93, 77.50))), null, "yard");
    VehicleHarness h;

    @Before
    public void setUp() {
        h = new VehicleHarness();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    void fence(GeoFencing fence) {
        // A null value makes putString remove the key, so the service finds no stored fence.
        prefs(h, "geo_fencing_prefs").edit().putString("geo_fencing_data_key", fence == null ? null : new Gson().toJson(fence)).commit();
    }

    /** The host's part: the fix reaches the callback that the service gave the fused provider. */
    void fix(double latitude, double longitude) throws Exception {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The callback is private, so it is fetched by reflection and called directly; idle then
        // runs what the position posted to the main looper.
        Field field = NordicBleService.class.getDeclaredField("locationCallback");
        field.setAccessible(true);
        ((LocationCallback) field.get(h.service)).onLocationResult(LocationResult.create(Collections.singletonList(location)));
        h.idle();
    }

    String obdFrom(int from) {
        StringBuilder out = new StringBuilder();
        List<byte[]> writes = h.writesTo(OBD);
        // Only the first byte of each write is kept, as two hex digits joined by spaces, e.g. "A1
        // E1".
        for (int index = from; index < writes.size(); index++) out.append(String.format(" %02X", writes.get(index)[0]));
        return out.toString().trim();
    }

    @Test
    public void fixOutsideTheCircleLocksVehicleThenHandleAndWarns() throws Exception {
        connect(h, "1.2.0");
        fence(CIRCLE);
        frame(h, 0, AUTO_LOCK);
        int obd = h.writesTo(OBD).size(), image = h.writesTo(IMAGE).size();
        // With auto-lock on and nothing locked, a position outside locks the vehicle at once and
        // the handle 1 s later. It also draws the lock icon with code 43 and stores the latitude.
        fix(12.99, 77.59);
        assertEquals("A1", obdFrom(obd));
        h.advance(1000);
        assertEquals("A1 E1", obdFrom(obd));
        assertArrayEquals(packet(screen(R.drawable.gps_lock), 43), imageFrom(h, image));
        assertEquals("12.99", prefs(h, "userPrefs").getString("vehicle_last_known_latitude", null));
        assertTrue(h.events.contains("gen_event_location_updated"));
    }

    @Test
    public void polygonInsideUnlocksHandleNotchWarnsAndNoFenceReleasesLocks() throws Exception {
        connect(h, "1.2.0");
        fence(U);
        // In an arm, locked, the warning on screen: only the handle unlocks, and the screen clears.
        frame(h, 43, LOCKED | HANDLE_LOCKED);
        int obd = h.writesTo(OBD).size(), image = h.writesTo(IMAGE).size();
        fix(12.92, 77.505);
        h.advance(1000);
        assertEquals("E0", obdFrom(obd));
        assertArrayEquals(BLANK, imageFrom(h, image));
        // In the notch, already locked, auto-lock off: the warning only.
        frame(h, 0, LOCKED | HANDLE_LOCKED);
        obd = h.writesTo(OBD).size();
        image = h.writesTo(IMAGE).size();
        fix(12.92, 77.515);
        h.advance(1000);
        assertEquals("", obdFrom(obd));
        assertArrayEquals(packet(screen(R.drawable.gps_warning), 43), imageFrom(h, image));
        // No fence: the vehicle unlocks at once, the handle 1 s later, the warning clears after 2 s.
        fence(null);
        frame(h, 43, LOCKED | HANDLE_LOCKED);
        obd = h.writesTo(OBD).size();
        image = h.writesTo(IMAGE).size();
        fix(12.92, 77.515);
        assertEquals("A0", obdFrom(obd));
        h.advance(1000);
        assertEquals("A0 E0", obdFrom(obd));
        // Nothing is drawn during the first second; the blank packet arrives within 2 s.
        assertEquals(0, imageFrom(h, image).length);
        h.advance(1000);
        assertArrayEquals(BLANK, imageFrom(h, image));
    }

    @Test
    public void firmware5WarnsInTextAndClearsWithTheIndicator() throws Exception {
        connect(h, "5.0");
        fence(CIRCLE);
        String text = h.app.getString(R.string.obd_error_vehicle_outside_bounds);
        for (int[] autoLockAndType : new int[][]{{AUTO_LOCK, 0xA5}, {0, 0xA6}}) {
            frame(h, 0, LOCKED | HANDLE_LOCKED | autoLockAndType[0]);
            int image = h.writesTo(IMAGE).size();
            fix(12.99, 77.59);
            // Firmware 5 shows the outside-bounds string as a text packet, type 0xA5 with
            // auto-lock on and 0xA6 without.
            assertArrayEquals(textPackets(autoLockAndType[1], 0x12, text), imageFrom(h, image));
        }
        frame(h, 43, LOCKED);
        int image = h.writesTo(IMAGE).size();
        fix(12.97, 77.591);
        // Back inside with warning code 43 reported, firmware 5 clears with the indicator packet
        // instead of a blank bitmap.
        assertArrayEquals(INDICATOR, imageFrom(h, image));
    }

    @Test
    public void firmware11GetsNoGeofenceCommands() throws Exception {
        connect(h, "1.1");
        fence(CIRCLE);
        frame(h, 43, 0);
        int obd = h.writesTo(OBD).size(), image = h.writesTo(IMAGE).size();
        fix(12.99, 77.59);
        h.advance(2000);
        // Firmware 1.1 gets no command and no image for the same outside position, even after 2 s.
        assertEquals("", obdFrom(obd));
        assertEquals(0, imageFrom(h, image).length);
    }
}
