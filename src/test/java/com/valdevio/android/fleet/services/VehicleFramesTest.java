/*
 * Drives the connected service with raw notifications on the live, log and battery ADC channels
 * and with posted events. It then checks the parsed live status, the encrypted log files, the OBD
 * and image writes, the SOS alert and the media keys. connect loads the stub server's 1.2 formats,
 * optionally stores PIN 4321, saves the device, starts the service and opens the link, in that
 * order, before any frame arrives. records reverses the logging by deriving the AES key from the
 * harness key and the PIN and opening each Base64 line with AES-GCM. tearDown cancels the
 * service's status timer and resets the static state shared between tests.
 */
package com.valdevio.android.fleet.services;

import static com.valdevio.android.fleet.services.VehicleHarness.DELIMITER;
import static com.valdevio.android.fleet.services.VehicleHarness.IMAGE;
import static com.valdevio.android.fleet.services.VehicleHarness.OBD;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.valdevio.android.fleet.model.Device;
import com.valdevio.android.fleet.model.Model;
import com.valdevio.android.fleet.sync.FleetDataSync;
import com.valdevio.scripts.type.DeviceStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The running, connected service parses frames, logs them encrypted and writes commands. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = VehicleFramesTest.SosRecorder.class)
public class VehicleFramesTest {
    /** Records the SOS alerts the service sends (the GraphQL side is tested elsewhere). */
    @Implements(FleetDataSync.class)
    public static class SosRecorder {
        /**
         * The alert arrives after delays the test waits out, so a copy-on-write list lets another
         * thread add to it while the test reads; tearDown empties it between tests.
         */
        static final List<String> sent = new CopyOnWriteArrayList<>();

        @Implementation
        protected void sendEmergencySms(Context context, String message) {
            sent.add(message);
        }
    }

    private final VehicleHarness h = new VehicleHarness();

    @After
    public void tearDown() throws Exception {
        if (h.service != null) {
            // statusTimer is private, so it is read by reflection and cancelled before the harness
            // stops, and none of this test's timer tasks run afterwards.
            java.lang.reflect.Field timer = NordicBleService.class.getDeclaredField("statusTimer");
            timer.setAccessible(true);
            ((Timer) timer.get(h.service)).cancel();
        }
        // currentLocation is static, so a location set in one test would otherwise still be there
        // in the next.
        NordicBleService.currentLocation = null;
        SosRecorder.sent.clear();
        h.stop();
    }

    private SharedPreferences prefs(String name) {
        return h.app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The firmware 1.2 formats, the cached device (PIN 4321 when pin) and a connected link. */
    private void connect(Device device, String firmware, boolean pin) throws Exception {
        // The path is relative to the working directory, and only the "1.2" entry of
        // controllerMetadata is used, whatever firmware the link reports.
        JsonObject formats = new Gson().fromJson(new FileReader("stubs/server/data.json"), JsonObject.class)
                .getAsJsonObject("controllerMetadata").getAsJsonObject("1.2");
        prefs("bluetoothPrefs").edit().putString("bluetooth_controller_read_format_key", formats.get("read").toString())
                .putString("bluetooth_controller_log_format_key", formats.get("log").toString())
                .putString("bluetooth_controller_write_format_key", formats.get("write").toString())
                .putString("bluetooth_vehicle_control_json_key", formats.get("vehicleControl").toString())
                .putString("bluetooth_battery_adc_log_json_key", formats.get("batteryAdcLog").toString()).commit();
        // Without this PIN no record is written (see withoutPinNoRecordIsWritten); records also
        // uses the same four digits as the last key bytes.
        if (pin) prefs("devicePrefs").edit().putString("device_pin_key", "4321").commit();
        h.saveDevice(device);
        h.start();
        h.connect(firmware);
    }

    private void connect(String firmware) throws Exception {
        // The cached device always says 1.2.0; only the firmware reported by the link varies.
        connect(h.cacheDevice(DeviceStatus.ACTIVATED, "1.2.0"), firmware, true);
    }

    /** The vehicle notifies a 1.2 live frame: timestamp, trip 7, speed, 48.20 V, y-acceleration, light flags (byte 37), counter. */
    private void notifyLive(int timestamp, int speed, double yAcceleration, int lights) {
        // ByteBuffer writes big-endian: timestamp at 0–3, trip id at 4–5, speed at 6 and voltage
        // at 7–8 in hundredths, so 4820 reads back as 48.2. Y-acceleration at 19 is also in
        // hundredths, so 6.5 becomes 650, and the lights are at 37 and the counter at 40. Every
        // other byte stays 0.
        ByteBuffer frame = ByteBuffer.allocate(41).putInt(timestamp).putShort((short) 7).put((byte) speed).putShort((short) 4820);
        frame.putShort(19, (short) Math.round(yAcceleration * 100)).put(37, (byte) lights).put(40, (byte) 9);
        h.notifyFrame(VehicleHarness.LIVE, frame.array());
    }

    /** The log lines under the folder, decrypted with the device key whose last bytes are the PIN. */
    private List<String> records(String folder) throws Exception {
        byte[] key = android.util.Base64.decode(VehicleHarness.KEY, android.util.Base64.URL_SAFE);
        // The ASCII bytes of the PIN replace the key's last four bytes, matching logs written with
        // PIN 4321.
        System.arraycopy("4321".getBytes(), 0, key, key.length - 4, 4);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        List<String> records = new ArrayList<>();
        for (File file : files(folder)) {
            for (String line : Files.readAllLines(file.toPath())) {
                byte[] sealed = Base64.getUrlDecoder().decode(line);
                // Each line holds a 12-byte IV followed by ciphertext with a 128-bit tag; doFinal
                // throws on a wrong key or a changed line, which fails the test.
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
                records.add(new String(cipher.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8));
            }
        }
        return records;
    }

    private List<File> files(String folder) {
        File[] files = h.app.getExternalFilesDir(folder).listFiles();
        // A missing folder makes listFiles return null and gives an empty list. Sorting by path
        // puts the files in name order, so index 0 is the first-named file.
        return files == null ? new ArrayList<>() : Arrays.stream(files).sorted().collect(Collectors.toList());
    }

    private static JsonObject json(String record) {
        return new Gson().fromJson(record, JsonObject.class);
    }

    private static byte[] concat(List<byte[]> writes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] write : writes) out.write(write, 0, write.length);
        return out.toByteArray();
    }

    /** Type, pop-up on line 2, length, UTF-16LE text: the firmware 5.0 message packet. */
    private static byte[] textPacket(int type, String text) {
        byte[] utf16 = text.getBytes(StandardCharsets.UTF_16LE);
        // The length byte is the UTF-16LE byte count, cut to its low 8 bits by the cast.
        return ByteBuffer.allocate(3 + utf16.length).put((byte) type).put((byte) 0x12).put((byte) utf16.length).put(utf16).array();
    }

    @Test
    public void liveFramesAreParsedLoggedEncryptedAndAnswered() throws Exception {
        connect("1.2.0");
        Location location = new Location("gps");
        location.setLatitude(12.5);
        location.setLongitude(77.25);
        NordicBleService.currentLocation = location;

        byte[] zero = new byte[41];
        zero[40] = 5;
        // A frame with only the counter set is not taken as live status, so the field stays null.
        h.notifyFrame(VehicleHarness.LIVE, zero);
        assertEquals(null, NordicBleService.vehicleLiveStatus);
        notifyLive(1000, 12, 0, 0);
        // A second frame with the same timestamp adds no record: the log holds one entry after
        // both.
        notifyLive(1000, 12, 0, 0);
        assertEquals(1000L, NordicBleService.vehicleLiveStatus.getTimestamp());
        assertEquals(48.2f, NordicBleService.vehicleLiveStatus.getBatteryVoltage(), 0.001);
        List<String> records = records("vehicle_data_live");
        assertEquals(1, records.size());
        JsonObject record = json(records.get(0));
        assertEquals("1", record.get("type").getAsString());
        assertEquals("7", record.get("tripId").getAsString());
        assertEquals(12.5, record.get("latitude").getAsDouble(), 0);
        assertEquals(files("vehicle_data_live").get(0).getName(), prefs("logPrefs").getString("working_live_log_file_name_key", null));
        assertEquals("12.5", prefs("vehiclePrefs").getString("vehicle_last_known_latitude", null));
        // By this point three liveDataRequest writes (D0) have gone to OBD.
        assertEquals(3, h.writesTo(OBD).stream().filter(write -> Arrays.equals(write, new byte[]{(byte) 0xD0})).count());

        // Ten more seconds make 11 records split over two files with 10 lines in the first, so a
        // file is closed after 10 records.
        for (int second = 1001; second <= 1010; second++) notifyLive(second, 12, 0, 0);
        assertEquals(11, records("vehicle_data_live").size());
        assertEquals(2, files("vehicle_data_live").size());
        assertEquals(10, Files.readAllLines(files("vehicle_data_live").get(0).toPath()).size());
    }

    @Test
    public void offlineRecordsAreLoggedWithTheVerifiedFlag() throws Exception {
        connect("1.2.0");
        ByteBuffer frame = ByteBuffer.allocate(51).put((byte) 1);
        // After one leading byte come 32-byte records. The first, at offset 1, holds timestamp
        // 2000, trip 3, speed 20, 5000 at bytes 8–9, odometer 12345 in tenths, current −150 in
        // hundredths and then 2. The second starts at 33 with timestamp 2001.
        frame.putInt(2000).putShort((short) 3).put((byte) 20).putShort((short) 5000).putInt(12345).putShort((short) -150).put((byte) 2);
        frame.position(33).putInt(2001);
        h.notifyFrame(VehicleHarness.LOG, frame.array());
        List<String> records = records("vehicle_data_offline");
        assertEquals(2, records.size());
        JsonObject first = json(records.get(0));
        assertEquals("0", first.get("type").getAsString());
        // Seconds become milliseconds: 2000 gives 2,000,000. The leading byte 1 here and 0 in the
        // ADC test go with timestampVerified true and false.
        assertEquals(2000000L, first.get("timestamp").getAsLong());
        assertTrue(first.get("timestampVerified").getAsBoolean());
        assertEquals(-1.5, first.get("batteryCurrent").getAsDouble(), 1e-6);
        assertEquals(1234.5, first.get("odometer").getAsDouble(), 1e-3);
        assertEquals(2001000L, json(records.get(1)).get("timestamp").getAsLong());
        assertTrue(files("vehicle_data_offline").get(0).getName().endsWith(".rvdo"));
    }

    @Test
    public void batteryAdcRecordsAreLogged() throws Exception {
        connect("1.2.0");
        // After a leading 0 come 6-byte records, each a 4-byte timestamp and a 2-byte voltage in
        // hundredths, so 1234 reads as 12.34.
        h.notifyFrame(VehicleHarness.ADC, ByteBuffer.allocate(15).put((byte) 0).putInt(3000).putShort((short) 1234).putInt(3001).putShort((short) 1250).array());
        List<String> records = records("vehicle_data_offline_battery_adc");
        assertEquals(2, records.size());
        JsonObject first = json(records.get(0));
        assertEquals("2", first.get("type").getAsString());
        assertEquals(3000000L, first.get("timestamp").getAsLong());
        assertEquals(false, first.get("timestampVerified").getAsBoolean());
        assertEquals(12.34, first.get("batteryVoltageAdc").getAsDouble(), 1e-4);
        assertTrue(files("vehicle_data_offline_battery_adc").get(0).getName().endsWith(".rvdba"));
    }

    @Test
    public void withoutPinNoRecordIsWritten() throws Exception {
        connect(h.cacheDevice(DeviceStatus.ACTIVATED, "1.2.0"), "1.2.0", false);
        notifyLive(1000, 0, 0, 0);
        h.notifyFrame(VehicleHarness.LOG, ByteBuffer.allocate(19).put((byte) 1).putInt(2000).array());
        h.notifyFrame(VehicleHarness.ADC, ByteBuffer.allocate(9).put((byte) 1).putInt(3000).array());
        // Without the PIN, frames are still parsed and the live status updates, while all three
        // log folders stay empty.
        assertEquals(1000L, NordicBleService.vehicleLiveStatus.getTimestamp());
        assertEquals(0, records("vehicle_data_live").size() + records("vehicle_data_offline").size()
                + records("vehicle_data_offline_battery_adc").size());
    }

    /** The image characteristic's bytes, without the clear-screen packets that timers send. */
    private byte[] image() {
        // The three-byte A1 1F 00 clear packet is dropped, so a timer clearing the screen during
        // the test does not change the comparison.
        return concat(h.writesTo(IMAGE).stream().filter(write -> !Arrays.equals(write, new byte[]{(byte) 0xA1, 0x1F, 0})).collect(Collectors.toList()));
    }

    @Test
    public void lockCommandsWriteTheirByteAndShowTheirMessage() throws Exception {
        connect("5.0.0");
        String[][] commands = {{"bt_request_lock_vehicle", "A1", "A7", "Vehicle locked"}, {"bt_request_unlock_vehicle", "A0", "A8", "Vehicle unlocked"},
                {"bt_request_lock_handle", "E1", "A9", "Handle locked"}, {"bt_request_unlock_handle", "E0", "AA", "Handle unlocked"},
                {"bt_request_seat_unlock", "C9", "AB", "Seat unlocked"}};
        for (String[] command : commands) {
            h.writesTo(OBD).clear();
            h.writesTo(IMAGE).clear();
            h.post(command[0]);
            // Both lists are cleared first, so only this command's writes count. Each command
            // writes its single control byte, parsed from hex, to OBD and shows a message of its
            // own type.
            assertArrayEquals(command[0], new byte[]{(byte) Integer.parseInt(command[1], 16)}, concat(h.writesTo(OBD)));
            assertArrayEquals(command[0], textPacket(Integer.parseInt(command[2], 16), command[3]), image());
        }
        h.writesTo(OBD).clear();
        h.writesTo(IMAGE).clear();
        h.post("bt_event_request_send_find_my_vehicle_command");
        // Find my vehicle writes 0xB0 and shows no message.
        assertArrayEquals(new byte[]{(byte) 0xB0}, concat(h.writesTo(OBD)));
        assertEquals(0, image().length);
    }

    @Test
    public void beforeFirmware5TheLockMessageIsABitmap() throws Exception {
        connect("1.2.0");
        h.post("bt_request_lock_vehicle");
        byte[] bitmap = image();
        // On firmware 1.2 the same lock event draws a full 193-byte bitmap with image code 40
        // instead of a text packet.
        assertEquals(193, bitmap.length);
        assertEquals(40, bitmap[192]);
    }

    @Test
    public void settingsWritesAreWrittenAndConfirmedAfterSuccess() throws Exception {
        connect("5.0.0");
        byte[] settingsApplied = textPacket(0xA4, "Settings applied");
        h.post("bt_event_request_write_controller_params" + DELIMITER + "19 1E 2A 3A 05 0A 03 01 00 01 00");
        // The space-separated hex becomes one OBD write, and the same values are stored as a
        // decimal JSON array: 19 1E gives 25, 30.
        assertArrayEquals(new byte[]{0x19, 0x1E, 0x2A, 0x3A, 5, 10, 3, 1, 0, 1, 0}, h.writesTo(OBD).get(0));
        assertEquals("[25,30,42,58,5,10,3,1,0,1,0]", prefs("bluetoothPrefs").getString("bluetooth_expected_vehicle_control_params_key", null));
        assertArrayEquals(settingsApplied, image());
        h.writesTo(IMAGE).clear();
        h.post("bt_event_request_write_vehicle_params" + DELIMITER + "01 FF");
        assertArrayEquals(new byte[]{1, (byte) 0xFF}, h.writesTo(OBD).get(1));
        assertArrayEquals(settingsApplied, image());
        h.writesTo(IMAGE).clear();
        // A filler event takes a hex pattern and a repeat count: AA 55 three times gives one
        // 6-byte OBD write, and 0F twice gives a 2-byte image write.
        h.post("bt_request_send_filler_bytes_obd" + DELIMITER + "AA 55" + DELIMITER + "3");
        h.post("bt_request_send_filler_bytes_img" + DELIMITER + "0F" + DELIMITER + "2");
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, (byte) 0xAA, 0x55, (byte) 0xAA, 0x55}, h.writesTo(OBD).get(2));
        assertArrayEquals(new byte[]{0x0F, 0x0F}, image());
        // Two settings messages were shown, so two clear-image events are expected once their
        // delays pass.
        VehicleHarness.await("each message cleared 3 s later", () -> h.events.stream().filter("bt_event_clear_image"::equals).count() == 2, h);
    }

    private List<byte[]> controlParams() {
        // Control parameter packets are told apart from other OBD writes by their 11-byte length.
        return h.writesTo(OBD).stream().filter(write -> write.length == 11).collect(Collectors.toList());
    }

    @Test
    public void controlParamsAreSentOncePerConnectionWhileStationary() throws Exception {
        Device device = h.cacheDevice(DeviceStatus.ACTIVATED, "1.2.0");
        Model model = device.getVehicle().getModel();
        model.setCurrentLimit(30);
        model.setUnderVoltageLimit(42);
        model.setOverVoltageLimit(58);
        model.setZeroThrottleRegenLimit(5);
        model.setBrakeRegenLimit(10);
        model.setPickupLimit(3);
        model.setEAbs(true);
        model.setHillAssist(true);
        device.getVehicle().setChildSpeedLock(20);
        connect(device, "1.2.0", true);
        notifyLive(1, 0, 0, 0);
        notifyLive(2, 0, 0, 0);
        // Two stationary frames on one connection still give a single packet. Its first byte is
        // the vehicle's child speed lock of 20, and the next six are the model limits in the order
        // they were set.
        assertEquals(1, controlParams().size());
        assertArrayEquals(new byte[]{20, 30, 42, 58, 5, 10, 3, 1, 0, 1, 0}, controlParams().get(0));
    }

    @Test
    public void controlParamsWaitForAStopAndUseTheModelLimitWhenTheVehicleHasNone() throws Exception {
        connect("1.2.0");
        notifyLive(1, 30, 0, 0);
        // At speed 30 nothing is sent; the first stationary frame sends the packet, whose first
        // byte is 25 for the default cached device.
        assertEquals(0, controlParams().size());
        notifyLive(2, 0, 0, 0);
        assertEquals(25, controlParams().get(0)[0]);
    }

    private int crashTimestampAge() {
        long crash = prefs("appPrefs").getLong("crash_timestamp_key", 0);
        // -1 means no crash time is stored; otherwise this is its age in milliseconds.
        return crash == 0 ? -1 : (int) (System.currentTimeMillis() - crash);
    }

    @Test
    public void aCrashSendsTheSosAlertSixtySecondsLaterWhenNoneIsInProgress() throws Exception {
        connect("1.2.0");
        prefs("userPrefs").edit().putString("user_json_data_key", "{\"id\":\"u1\",\"firstName\":\"Asha\",\"lastName\":\"Rao\",\"phone\":\"+9100\"}")
                .putString("vehicle_last_known_latitude", "12.5").putString("vehicle_last_known_longitude", "77.25").commit();
        // The first of 21 samples is 0: the average of the first 20 stays below 6.5 until it leaves the window.
        notifyLive(1, 0, 0, 0);
        for (int second = 2; second <= 20; second++) notifyLive(second, 0, 6.5, 0);
        assertEquals(-1, crashTimestampAge());
        notifyLive(21, 0, 6.5, 0);
        // The 21st frame sets the crash time to now, so its age is under 10 s.
        assertTrue(crashTimestampAge() >= 0 && crashTimestampAge() < 10000);
        notifyLive(22, 0, 6.5, 0);
        // A further crash frame starts no second SOS: the start event appears once.
        assertEquals(1, h.events.stream().filter("EVENT_START_SOS"::equals).count());

        Thread.sleep(1500);
        assertEquals(0, SosRecorder.sent.size());
        prefs("networkingPrefs").edit().putBoolean("isSosSmsInProgressKey", true).commit();
        // Backdating the crash by 61 s makes the alert due, but the in-progress flag still holds
        // it back.
        prefs("appPrefs").edit().putLong("crash_timestamp_key", System.currentTimeMillis() - 61000).commit();
        Thread.sleep(1500);
        assertEquals(0, SosRecorder.sent.size());
        prefs("networkingPrefs").edit().putBoolean("isSosSmsInProgressKey", false).commit();
        // Clearing the flag lets the alert go. The message takes the name and phone from the user
        // JSON and the place from the stored last known coordinates.
        VehicleHarness.await("SOS alert sent", () -> !SosRecorder.sent.isEmpty(), null);
        assertEquals("Crash alert: Asha Rao (+9100) may have had an accident. Last known location: https://maps.google.com/?q=12.5,77.25",
                SosRecorder.sent.get(0));
    }

    /**
     * Kept across mediaKeys calls within a test: the headlight level carries on, and frameTime
     * keeps rising so every frame has a new timestamp.
     */
    private boolean headlight;
    private int frameTime;

    /** The media keys sent after the headlight toggles, each 500 ms after the last. */
    private List<Integer> mediaKeys(int toggles) {
        AudioManager audio = (AudioManager) h.app.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(audio).clearDispatchedMediaKeyEvents();
        for (int toggle = 0; toggle < toggles; toggle++) {
            headlight = !headlight;
            // Bit 0x40 of byte 37 is the headlight; flipping it on every frame makes each frame a
            // toggle.
            notifyLive(++frameTime, 0, 0, headlight ? 0x40 : 0);
            h.advance(500);
        }
        // The extra 800 ms after the last toggle lets the service act on the count before the keys
        // are read.
        h.advance(800);
        return shadowOf(audio).getDispatchedMediaKeyEvents().stream().map(KeyEvent::getKeyCode).collect(Collectors.toList());
    }

    @Test
    public void twoHeadlightTogglesPlayOrPauseMedia() throws Exception {
        connect("1.2.0");
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), mediaKeys(2));
    }

    @Test
    public void fourAndSixTogglesSkipTracksAndAnOddCountDoesNothing() throws Exception {
        connect("1.2.0");
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT), mediaKeys(4));
        assertEquals(Arrays.asList(KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PREVIOUS), mediaKeys(6));
        // The calls run in sequence: after 4 and 6 toggles the headlight is off again, so the 3
        // toggles start from off, and an odd count sends no key.
        assertEquals(Arrays.asList(), mediaKeys(3));
    }
}
