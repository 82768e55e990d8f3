/*
 * Tests the connection jobs of the running service end to end, driven by the event messages the
 * app posts. Each test sets up preferences and a cached device, starts the service through
 * VehicleHarness, connects, and then checks notifications, preferences, GATT writes and recorded
 * HTTP requests. setUp() sends every outgoing connection through the mock server acting as a
 * proxy. The server answers 500 to each request and records its request line and body in requests.
 * Timers that run on wall-clock time are waited out before a test ends, so their events can't
 * reach the next test.
 */
package com.valdevio.android.fleet.services;

import static com.valdevio.android.fleet.services.VehicleHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valdevio.android.fleet.model.Device;
import com.valdevio.scripts.type.DeviceStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The connection jobs of the running service, driven by their BusEvents. Every HTTP call
 * the app makes (GraphQL on R.string.server_link, the REST feed) reaches this test's server as a
 * proxy, so each request is recorded and nothing leaves for localhost:4000.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleLinkTest {
    final VehicleHarness h = new VehicleHarness();
    final MockWebServer server = new MockWebServer();
    final List<String> requests = new CopyOnWriteArrayList<>();
    final ProxySelector systemProxy = ProxySelector.getDefault();

    @Before
    public void setUp() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Request line plus body in one string, so awaitRequest can match a GraphQL
                // operation name and its variables together.
                requests.add(request.getRequestLine() + " " + request.getBody().readUtf8());
                // Every call fails with 500, so these tests cover only what the app sends, never
                // how it handles a successful reply.
                return new MockResponse().setResponseCode(500);
            }
        });
        server.start();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Every URI, whatever its host, is routed through the mock server. tearDown
                // restores the original selector.
                return Collections.singletonList(server.toProxyAddress());
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void tearDown() throws IOException {
        // Stops the harness first, so the service is destroyed and unsubscribed before the network
        // is restored.
        h.stop();
        ProxySelector.setDefault(systemProxy);
        server.shutdown();
    }

    SharedPreferences prefs(String name) {
        return h.app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    void signIn() {
        // A stored user token. Tests that expect server calls sign in first.
        prefs("userPrefs").edit().putString("user_token_key", "token-1").commit();
    }

    void awaitRequest(String... parts) {
        // Passes only if a single recorded request contains every part. Parts spread over
        // different requests don't count.
        await(String.join(" ", parts), () -> requests.stream().anyMatch(r -> {
            for (String part : parts) if (!r.contains(part)) return false;
            return true;
        }), h);
    }

    long count(String event) {
        // Exact matches only, so an event with an argument appended after DELIMITER is not counted
        // under its bare name.
        return h.events.stream().filter(event::equals).count();
    }

    String notificationText() {
        NotificationManager manager = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The foreground notification with id 1; its body text is read from the standard
        // android.text extra.
        return shadowOf(manager).getNotification(1).extras.getCharSequence("android.text").toString();
    }

    /**
     * A dropped link makes the service ask for a reconnect 10 s later on a wall-clock timer; the
     * test waits for it (and for its handling, which counts the try) so it can't reach another test.
     */
    void awaitReconnectRequest() throws InterruptedException {
        // The timer fires 10 s after the drop in real time, so looper time can't hurry it. 12 s
        // leaves a margin.
        long end = System.currentTimeMillis() + 12_000;
        while (!h.events.contains("bt_event_request_reconnect") && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue(h.events.contains("bt_event_request_reconnect"));
        // Gives the reconnect's handling time to run off the main thread, then drains what it
        // posted.
        Thread.sleep(200);
        h.idle();
    }

    /** The link goes down: a drop (status 8), or the vehicle's answer to the app's disconnect. */
    void linkDown(int status) {
        // Status 8 is passed straight to the GATT callback, like a link that timed out.
        // GATT_SUCCESS stands for a disconnect that completed normally.
        shadowOf(vehicle()).simulateGattConnectionChange(status, BluetoothProfile.STATE_DISCONNECTED);
        h.idle();
    }

    BluetoothDevice vehicle() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
    }

    /** The vehicle has a name: the service saves it with the MAC, and reconnects need both. */
    void connectNamed(DeviceStatus status, String cachedFirmware, String firmware) {
        h.cacheDevice(status, cachedFirmware);
        shadowOf(vehicle()).setName("VLD-1");
        h.start();
        h.connect(firmware);
    }

    @Test
    public void connectRequestScansConnectsAndSetsUpTheLink() throws Exception {
        signIn();
        // Starts at 2 so the later check can show that a successful connection sets it back to 0.
        prefs("bluetoothPrefs").edit().putInt("bluetooth_retry_attempt_count_key", 2).commit();
        prefs("navPrefs").edit().putString("trip_advice_data_key", "{}").commit();
        h.cacheDevice(DeviceStatus.ACTIVATED, "1.2.0");
        shadowOf(vehicle()).setName("VLD-1");
        h.start();
        // Drops the requests made at start-up, so the assertions below see only what the
        // connection caused.
        requests.clear();
        h.connect("1.2.0");

        assertEquals("Connected", notificationText());
        assertEquals("1.2.0", NordicBleService.getFirmwareVersion());
        SharedPreferences bt = prefs("bluetoothPrefs");
        assertEquals(MAC, bt.getString("bluetooth_last_connected_device_mac_key", null));
        assertEquals("VLD-1", bt.getString("bluetooth_last_connected_device_name_key", null));
        assertEquals(0, bt.getInt("bluetooth_retry_attempt_count_key", -1));
        // The first KEY_CHAR write must be the cached key decoded as URL-safe Base64.
        assertArrayEquals(Base64.decode(KEY, Base64.URL_SAFE), h.writesTo(KEY_CHAR).get(0));
        // Exactly one SYNC write: the device is ACTIVATED and has no PIN reset pending.
        assertEquals(1, h.writesTo(SYNC).size());
        assertTrue(h.events.contains("bt_event_device_sync_success"));
        awaitRequest("FetchDevice", "VLD-DEV-0001");
        awaitRequest("FetchBatteryRegressionDataByVin", "MD9VLD00000000001");
        awaitRequest("GET ", "/v2/trips?vin=MD9VLD00000000001");
        // Asks for controller metadata for version 1.2, the major.minor part of firmware 1.2.0,
        // with the read tag.
        awaitRequest("DownloadControllerMetadata", "\"version\":\"1.2\"", "\"tag\":\"read\"");
        // The firmware is the one the server knows: no OTA report, the trip advice stays.
        assertTrue(requests.stream().noneMatch(r -> r.contains("MarkOTAStatus")));
        assertTrue(prefs("navPrefs").contains("trip_advice_data_key"));
    }

    @Test
    public void scanWithoutTheVehicleReportsNotFoundAfter30Seconds() {
        h.cacheDevice(DeviceStatus.ACTIVATED, "1.2.0");
        h.start();
        h.post("bt_event_request_connect_to_device" + DELIMITER + MAC);
        // 20 s into the first scan. If its 30 s timer survived the cancel, it would fire at 30 s,
        // which is 10 s into the second scan.
        h.advance(20_000);
        // The user stops that scan and asks again: the new scan gets its own 30 s.
        h.post("bt_event_request_cancel_pairing");
        h.post("bt_event_request_connect_to_device" + DELIMITER + MAC);
        // Looper time is now 49 s after the first scan started and 29 s after the second. No
        // not-found yet proves the first timer was cancelled.
        h.advance(29_000);
        assertEquals(2, count("bt_event_scan_started"));
        assertFalse(h.events.contains("bt_event_device_not_found"));
        h.advance(1_500);
        // 30.5 s after the second scan: exactly one not-found, and scanning has stopped.
        assertEquals(1, count("bt_event_device_not_found"));
        assertFalse(NordicBleService.isScanning);
    }

    @Test
    public void deviceStatusDecidesKeyActivationOrNotFound() {
        connectNamed(DeviceStatus.INITIALIZED, "1.2.0", "1.2.0");
        // Not yet activated: no key written, the activation procedure starts, no sync.
        assertTrue(h.writesTo(KEY_CHAR).isEmpty());
        assertTrue(h.events.contains("bt_event_device_start_activation_procedure"));
        assertTrue(h.writesTo(SYNC).isEmpty());

        // The cache now says INACTIVE while the service keeps running.
        h.cacheDevice(DeviceStatus.INACTIVE, "1.2.0");
        h.events.clear();
        h.post("bt_event_request_connect_to_device" + DELIMITER + MAC);
        // Compares the whole list: apart from the request itself, not-found is the only event,
        // with no scan started.
        assertEquals(List.of("bt_event_request_connect_to_device" + DELIMITER + MAC, "bt_event_device_not_found"), h.events);
    }

    @Test
    public void activationCheckAsksForPinChangeOrSyncsAndSendsANewRegressionTable() {
        Device device = h.cacheDevice(DeviceStatus.ACTIVATED, "1.2.0");
        device.setPinResetRequired(true);
        h.saveDevice(device);
        h.start();
        h.connect("1.2.0");
        // With a PIN reset pending, the service asks for a PIN change, passing the VIN and vehicle
        // id, and skips the sync.
        assertTrue(h.events.contains("bt_event_change_pin_required" + DELIMITER + "MD9VLD00000000001" + DELIMITER + "veh-1"));
        assertTrue(h.writesTo(SYNC).isEmpty());

        device.setPinResetRequired(false);
        h.saveDevice(device);
        // The device holds version 0 (its SYNC value): the same version is not sent again.
        String table = "{\"version\":%d,\"dataPoints\":[{\"voltage\":48.5,\"soc\":80,\"dte\":300}]}";
        prefs("batteryPrefs").edit().putString("battery_regression_data_key", String.format(table, 0)).commit();
        h.post("bt_event_request_device_sync");
        // 600 ms of looper time, enough for the sync's delayed steps to run.
        h.advance(600);
        assertEquals(1, h.writesTo(SYNC).size());
        assertEquals(1, count("bt_event_device_sync_success"));
        assertTrue(h.writesTo(REGRESSION).isEmpty());

        prefs("batteryPrefs").edit().putString("battery_regression_data_key", String.format(table, 3)).commit();
        h.post("bt_event_request_device_sync");
        h.advance(600);
        // Version 3, one data point, voltage 48.5 as 4850 (0x12F2), SOC 80, then DTE 300 (0x012C),
        // each multi-byte value high byte first.
        assertArrayEquals(new byte[]{3, 1, 0x12, (byte) 0xF2, 80, 0x01, 0x2C}, h.writesTo(REGRESSION).get(0));
    }

    @Test
    public void odometerResetIsWrittenWhileStationaryAndReportedOnce() throws Exception {
        signIn();
        // Read, write and vehicle-control formats for controller version 1.2 from the stub
        // server's data file, stored as the metadata download would store them.
        JsonObject formats = JsonParser.parseReader(new FileReader("stubs/server/data.json"))
                .getAsJsonObject().getAsJsonObject("controllerMetadata").getAsJsonObject("1.2");
        prefs("bluetoothPrefs").edit()
                .putString("bluetooth_controller_read_format_key", formats.get("read").toString())
                .putString("bluetooth_controller_write_format_key", formats.get("write").toString())
                .putString("bluetooth_vehicle_control_json_key", formats.get("vehicleControl").toString()).commit();
        // Set before connecting, so the reset is pending once the link is up.
        prefs("devicePrefs").edit().putBoolean("device_is_od_reset_required_key", true).commit();
        h.cacheDevice(DeviceStatus.ACTIVATED, "1.2.0");
        h.start();
        h.connect("1.2.0");
        byte[] frame = new byte[41];
        frame[3] = 1; // timestamp
        frame[4] = 0x01; // trip id 0x0102 = 258, speed 0
        frame[5] = 0x02;
        h.notifyFrame(LIVE, frame);
        // A second stationary frame, differing only in its timestamp. It must not cause a second
        // ODO write.
        frame[3] = 2;
        h.notifyFrame(LIVE, frame);

        assertEquals(1, h.writesTo(ODO).size());
        // The trip id bytes 0x01 0x02 from the frame, in four bytes high byte first.
        assertArrayEquals(new byte[]{0, 0, 1, 2}, h.writesTo(ODO).get(0));
        awaitRequest("SetOdoResetFlag", "\"odoResetRequired\":false", "MD9VLD00000000001");
        // Exactly one report that the reset is done, even after two frames.
        assertEquals(1, requests.stream().filter(r -> r.contains("SetOdoResetFlag")).count());
    }

    @Test
    public void otaSendsTheFileFromTheOtaFolderAndNothingWithoutIt() throws IOException {
        h.cacheDevice(DeviceStatus.ACTIVATED, "1.2.0");
        h.start();
        h.connect("1.2.0");
        byte[] image = new byte[50];
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i + 1);
        // The internal OTA image goes into the app's external files under ota/internal.bin.
        try (FileOutputStream out = new FileOutputStream(new File(h.app.getExternalFilesDir("ota"), "internal.bin"))) {
            out.write(image);
        }
        h.post("start_stm_internal_ota");
        // 51 bytes: one leading byte followed by the 50-byte image. The app may split them over
        // several writes.
        await("OTA written", () -> h.writesTo(OTA).stream().mapToInt(w -> w.length).sum() == 51, h);
        byte[] written = new byte[51];
        int at = 0;
        for (byte[] part : h.writesTo(OTA)) {
            System.arraycopy(part, 0, written, at, part.length);
            at += part.length;
        }
        // The leading byte must be 1, ahead of the image bytes.
        assertEquals(1, written[0]);
        assertArrayEquals(image, java.util.Arrays.copyOfRange(written, 1, 51));
        assertTrue(prefs("devicePrefs").getBoolean("device_firmware_version_update_in_progress", false));

        // No external image file exists, so the external OTA request must add no writes.
        int parts = h.writesTo(OTA).size();
        h.post("start_stm_external_ota");
        h.advance(1000);
        assertEquals(parts, h.writesTo(OTA).size());
    }

    @Test
    public void changedFirmwareClearsTripAdviceAndReportsTheOta() {
        signIn();
        prefs("navPrefs").edit().putString("trip_advice_data_key", "{}").commit();
        // Cached 1.1.0, reported 1.2.0. The mismatch is what clears the advice and sends the OTA
        // report.
        connectNamed(DeviceStatus.ACTIVATED, "1.1.0", "1.2.0");
        assertFalse(prefs("navPrefs").contains("trip_advice_data_key"));
        awaitRequest("MarkOTAStatus", "VLD-DEV-0001", "\"version\":\"1.2.0\"");
    }

    @Test
    public void killSwitchWhileConnectedDisconnectsThenStops() throws InterruptedException {
        h.cacheDevice(DeviceStatus.ACTIVATED, "1.2.0");
        h.start();
        h.connect("1.2.0");
        h.post("kill_switch");
        // The kill switch first asks for a disconnect; the service stops itself only after the
        // link reports down.
        assertFalse(shadowOf(h.service).isStoppedBySelf());
        linkDown(BluetoothGatt.GATT_SUCCESS);
        assertTrue(h.events.contains("bt_event_state_disconnected"));
        assertTrue(shadowOf(h.service).isStoppedBySelf());
        // A reconnect request follows the disconnect on the 10 s timer. Waiting for it keeps it
        // out of later tests.
        awaitReconnectRequest();
    }

    @Test
    public void droppedLinkAndBluetoothOnReconnectToTheLastDevice() throws InterruptedException {
        connectNamed(DeviceStatus.ACTIVATED, "1.2.0", "1.2.0");
        // Lets the connect's own scan window run out before the drop.
        h.advance(30_000);
        linkDown(8);
        assertTrue(h.events.contains("bt_event_state_disconnected"));
        assertEquals("Disconnected", notificationText());
        awaitReconnectRequest();
        // After the drop the service counts one retry and starts a second scan. The connect's scan
        // was the first.
        await("reconnect tried", () -> prefs("bluetoothPrefs").getInt("bluetooth_retry_attempt_count_key", 0) == 1, null);
        assertEquals(2, count("bt_event_scan_started"));

        // Thirty seconds pass first, the same length as a scan window in the not-found test. The
        // Bluetooth-on broadcast then starts a third scan.
        h.advance(30_000);
        h.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        h.idle();
        assertEquals(3, count("bt_event_scan_started"));
    }

    @Test
    public void automaticReconnectsStopAfterThreeTries() {
        // The last device's MAC and name, both of which a reconnect needs, saved before the
        // service starts.
        prefs("bluetoothPrefs").edit().putString("bluetooth_last_connected_device_mac_key", MAC)
                .putString("bluetooth_last_connected_device_name_key", "VLD-1").commit();
        h.cacheDevice(DeviceStatus.ACTIVATED, "1.2.0");
        h.start();
        h.advance(30_000);
        // Baseline taken after start-up, so scans the service starts by itself are not counted.
        long atStart = count("bt_event_scan_started");
        for (int i = 0; i < 4; i++) {
            h.post("bt_event_request_reconnect");
            h.advance(30_000);
        }
        // Four requests, each followed by a full scan window, yield only three scans.
        assertEquals(atStart + 3, count("bt_event_scan_started"));
    }

    @Test
    public void userDisconnectBlocksAutomaticReconnectsButNotARequest() throws InterruptedException {
        connectNamed(DeviceStatus.ACTIVATED, "1.2.0", "1.2.0");
        h.post("bt_event_request_disconnect");
        linkDown(BluetoothGatt.GATT_SUCCESS);
        assertTrue(h.events.contains("bt_event_state_disconnected"));
        assertNull(NordicBleService.getFirmwareVersion());
        // A user disconnect clears the firmware version and sets the manual-disconnect flag.
        assertTrue(prefs("bluetoothPrefs").getBoolean("bluetooth_user_manually_disconnected_flag_key", false));
        awaitReconnectRequest();
        h.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        h.idle();
        // Neither the timed reconnect request nor Bluetooth coming on starts a scan while the flag
        // is set.
        assertEquals(1, count("bt_event_scan_started"));

        h.post("bt_event_request_connect_to_last_device");
        // An explicit request to reconnect to the last device still scans despite the flag.
        assertEquals(2, count("bt_event_scan_started"));
    }
}
