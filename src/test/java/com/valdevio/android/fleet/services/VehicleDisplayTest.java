/*
 * Checks what the running service writes to the vehicle's image characteristic for each display
 * event. It builds the expected bytes on its own and compares them with the joined writes. screen,
 * draw and text turn app drawables into a 48×32 grid of lit pixels, packet turns that grid into
 * the 193-byte column packet used on firmware 1.2, and textPackets builds the firmware 5 message
 * packets. connect must run before any event is posted, and sent and imageFrom read only the
 * writes made after a remembered index. The last two tests watch the status timer, so they wait in
 * wall-clock time as well as advancing the looper.
 */
package com.valdevio.android.fleet.services;

import static com.valdevio.android.fleet.services.VehicleHarness.IMAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.telephony.TelephonyManager;

import com.valdevio.android.fleet.R;
import com.valdevio.scripts.type.DeviceStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** The vehicle's 48×32 display as the running service draws on it, and the status timer that clears it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VehicleDisplayTest {
    static final String TRIP = "nav_event_trip_advice_data_updated";
    /**
     * BLANK is an all-dark grid with code 42. INDICATOR has the same bytes as textPackets(0xA1,
     * 0x1F, ""): a type, flags and a zero length with no text.
     */
    static final byte[] BLANK = packet(new boolean[48][32], 42), INDICATOR = {(byte) 0xA1, 0x1F, 0};
    /**
     * Recreated before every test and stopped after it, so writes, events and timers never carry
     * over between tests.
     */
    VehicleHarness h;

    @Before
    public void setUp() {
        h = new VehicleHarness();
    }

    @After
    public void tearDown() {
        h.stop();
    }

    /** Connected, with a live layout (image code, lock flags, speed) and the lock commands stored. */
    static void connect(VehicleHarness h, String firmware) {
        // The read format maps byte 0 to the image code, bits 0–2 of byte 1 to the three lock
        // flags and byte 2 to speed; frame fills exactly these positions. commit writes
        // synchronously, so the values are stored before start.
        prefs(h, "bluetoothPrefs").edit().putString("bluetooth_controller_read_format_key", "{'fields':{'imageCode':{'at':0},'isVehicleLocked':"
                        + "{'at':1,'bit':0},'isHandleLocked':{'at':1,'bit':1},'isAutoLockEnabled':{'at':1,'bit':2},'speed':{'at':2}}}")
                .putString("bluetooth_vehicle_control_json_key", "{'liveDataRequest':'D0','vehicleLock':'A1','vehicleUnlock':'A0','handleLock':'E1','handleUnlock':'E0'}")
                .commit();
        // The device is cached before start and the link is opened after it; the firmware given
        // here picks the packet style the tests expect (bitmaps for 1.2.0, text for 5.0).
        h.cacheDevice(DeviceStatus.ACTIVATED, firmware);
        h.start();
        h.connect(firmware);
    }

    static SharedPreferences prefs(VehicleHarness h, String name) {
        return h.app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** The vehicle reports its image code and lock flags, moving (so no control params go out). */
    static void frame(VehicleHarness h, int imageCode, int flags) {
        // Byte 2, the speed, is 5, so the vehicle counts as moving; the last two bytes lie outside
        // the layout that connect stores.
        h.notifyFrame(VehicleHarness.LIVE, new byte[]{(byte) imageCode, (byte) flags, 5, 0, 1});
    }

    /** Every byte written to IMAGE from the index on, the library's parts joined. */
    static byte[] imageFrom(VehicleHarness h, int from) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<byte[]> writes = h.writesTo(IMAGE);
        // Writes are appended in order, so the parts of one large packet come back as a single
        // array; a from equal to the list size gives an empty array.
        for (int index = from; index < writes.size(); index++) out.write(writes.get(index), 0, writes.get(index).length);
        return out.toByteArray();
    }

    byte[] sent(String event) {
        // The write count is taken before posting, so only bytes written after the event
        // (including any timer write meanwhile) are returned.
        int from = h.writesTo(IMAGE).size();
        h.post(event);
        return imageFrom(h, from);
    }

    void trip(String json) {
        prefs(h, "navPrefs").edit().putString("trip_advice_data_key", json).commit();
    }

    /** The drawable's lit pixels: neither transparent nor pure white. */
    static boolean[][] screen(int drawable) {
        boolean[][] lit = new boolean[48][32];
        draw(lit, drawable, 0, 0);
        // Bitmaps without real pixels (legacy graphics) would make every packet blank.
        assertNotEquals(Arrays.deepToString(new boolean[48][32]), Arrays.deepToString(lit));
        return lit;
    }

    static int draw(boolean[][] lit, int drawable, int left, int top) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inScaled false keeps the bitmap at its resource pixel size, so one bitmap pixel is one
        // display pixel whatever the test device density.
        options.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable, options);
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int pixel = bitmap.getPixel(x, y);
                // Only pure opaque white counts as background; any other colour with non-zero
                // alpha lights the pixel, shifted by left and top.
                if (Color.alpha(pixel) != 0 && pixel != Color.WHITE) lit[left + x][top + y] = true;
            }
        // The width is the glyph's advance, which text uses to place the next glyph.
        return bitmap.getWidth();
    }

    /** Text in compact glyphs on the background: a line takes glyphs while under 48 px, then line 2 (top2 < 0: none). */
    static boolean[][] text(int background, String text, int top1, int top2) {
        boolean[][] lit = screen(background);
        int x = 0, top = top1;
        for (char c : text.toUpperCase().toCharArray()) {
            // Digits, letters, space, colon, plus and point map to drawable names. Any other
            // character, such as the comma and hyphen in the phone-call string, gets null and is
            // skipped without taking space.
            String name = Character.isDigit(c) ? "num_" + c + "_cmp" : Character.isLetter(c) ? "letter_cap_" + Character.toLowerCase(c)
                    : c == ' ' ? "letter_space" : c == ':' ? "letter_colon" : c == '+' ? "letter_plus_sign" : c == '.' ? "num_decimal_cmp" : null;
            if (name == null) continue;
            int id = RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "drawable", "com.valdevio.android.fleet");
            // The glyph is measured by drawing it into a scratch grid. If it would reach column 48
            // the text moves to the second line; a glyph that overflows the second line, or the
            // first when top2 is negative, ends the text.
            if (x + draw(new boolean[48][32], id, 0, 0) >= 48) {
                if (top == top2 || top2 < 0) break;
                x = 0;
                top = top2;
            }
            x += draw(lit, id, x, top);
        }
        return lit;
    }

    /** 192 bytes of columns (bands of 8 rows, top row in bit 0), then the image code. */
    static byte[] packet(boolean[][] lit, int code) {
        byte[] packet = new byte[193];
        for (int x = 0; x < 48; x++)
            for (int y = 0; y < 32; y++) if (lit[x][y]) packet[(y / 8) * 48 + x] |= (byte) (1 << (y % 8));
        // The tests expect code 40 for icons and test screens, 41 for trip screens, 42 for blank,
        // 43 for geofence icons and 0xA2 for the call screen.
        packet[192] = (byte) code;
        return packet;
    }

    /** Type, flags, length, UTF-16LE text; several join in the order sent. */
    static byte[] textPackets(Object... typeFlagsText) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int index = 0; index < typeFlagsText.length; index += 3) {
            // The length byte counts UTF-16LE bytes, two per character here, so "Settings applied"
            // gives 32. write(int) keeps only the low 8 bits, so a length over 255 would wrap.
            byte[] utf16 = ((String) typeFlagsText[index + 2]).getBytes(StandardCharsets.UTF_16LE);
            out.write((Integer) typeFlagsText[index]);
            out.write((Integer) typeFlagsText[index + 1]);
            out.write(utf16.length);
            out.write(utf16, 0, utf16.length);
        }
        return out.toByteArray();
    }

    @Test
    public void oldFirmwareDrawsEachEventAsColumns() {
        connect(h, "1.2.0");
        String call = "Amma, +91 98450-12345678";
        // The call text is drawn on the phone background on rows 15 and 23 and carries image code
        // 0xA2.
        assertArrayEquals(packet(text(R.drawable.test_bmp_phone_cmp, call, 15, 23), 0xA2), sent("bt_send_dynamic_bitmap" + VehicleHarness.DELIMITER + call));
        byte[] settings = packet(screen(R.drawable.px_settings_changed_48_x_32), 40);
        int from = h.writesTo(IMAGE).size();
        h.post("bt_request_show_settings_changed_icon");
        assertArrayEquals(settings, imageFrom(h, from));
        // The icon packet is 193 bytes, so more than 193 bytes since from means a second packet
        // has followed, and its 193 bytes must be the blank screen.
        VehicleHarness.await("settings icon cleared 3 s later", () -> imageFrom(h, from).length > 193, h);
        assertArrayEquals(BLANK, Arrays.copyOfRange(imageFrom(h, from), 193, 386));
        assertArrayEquals(BLANK, sent("bt_event_clear_image"));
        // Stored 5 shows screen 7, then the sequence wraps to screen 1.
        prefs(h, "bluetoothPrefs").edit().putInt("bluetooth_image_sequence_key", 5).commit();
        assertArrayEquals(packet(screen(R.drawable.screen_7_48_x_32), 40), sent("bt_event_rotate_test_image"));
        assertArrayEquals(packet(screen(R.drawable.screen_1_48_x_32), 40), sent("bt_event_rotate_test_image"));
        assertArrayEquals(packet(screen(R.drawable.screen_uber_1_48_x_32), 40), sent("bt_send_uber_scenario_1_image"));
        assertArrayEquals(packet(screen(R.drawable.screen_uber_2_48_x_32), 40), sent("bt_send_uber_scenario_2_image"));
        trip("{'tripAdvice_isRerouting':true}");
        assertArrayEquals(packet(screen(R.drawable.ic_reroute), 41), sent(TRIP));
        trip("{'tripAdvice_eta':'eta 12:45 pm','tripAdvice_distanceFromTurn':850.4}");
        byte[] eta = packet(text(R.drawable.flag_48_x_32, "eta 12:45 pm", 22, -1), 41);
        // Of ten identical ETA updates, only the 8th and 9th send the ETA packet: the text at row
        // 22 on the flag background with no second line. The others write nothing.
        for (int update = 1; update <= 10; update++) assertArrayEquals("update " + update, update == 8 || update == 9 ? eta : new byte[0], sent(TRIP));
        trip("{'tripAdvice_distanceFromTurn':20.0}"); // no ETA: nothing to draw, and nothing fails
        for (int update = 1; update <= 10; update++) assertEquals(0, sent(TRIP).length);
        // The events are searched as text for any exception logged while the trips above were
        // handled.
        assertFalse(h.events.toString(), h.events.toString().contains("Exception"));
    }

    @Test
    public void firmware5GetsTextAndIndicatorPacketsInstead() {
        connect(h, "5.0");
        int from = h.writesTo(IMAGE).size();
        h.post("bt_request_show_settings_changed_icon");
        // On firmware 5 the same settings event becomes a text message of type 0xA4 with flags
        // 0x12 instead of the icon bitmap.
        assertArrayEquals(textPackets(0xA4, 0x12, "Settings applied"), imageFrom(h, from));
        assertArrayEquals(textPackets(0xA2, 0x12, "Amma calling"), sent("bt_send_dynamic_bitmap" + VehicleHarness.DELIMITER + "Amma calling"));
        assertArrayEquals(INDICATOR, sent("bt_event_clear_image"));
        for (String event : new String[]{"bt_event_rotate_test_image", "bt_send_uber_scenario_1_image", "bt_send_uber_scenario_2_image"})
            assertEquals(event, 0, sent(event).length);
        trip("{'tripAdvice_title':'200 m','tripAdvice_text':'Turn left - Main St - Exit 2'}");
        // The title goes out with flags 0x01. The advice is split at its first hyphen, keeping the
        // spaces on both sides, into a 0x02 part and a 0x04 part.
        assertArrayEquals(textPackets(0xA1, 0x01, "200 m", 0xA1, 0x02, "Turn left ", 0xA1, 0x04, " Main St - Exit 2"), sent(TRIP));
        int cleared = h.writesTo(IMAGE).size();
        // cleared is the count after the trip packets, so the first bytes after it are the clear
        // sent 3 s after the settings message.
        VehicleHarness.await("settings message cleared 3 s later", () -> imageFrom(h, cleared).length > 0, h);
        assertArrayEquals(INDICATOR, imageFrom(h, cleared));
    }

    /** Idles the looper for a while of wall-clock time: the status timer runs on its own thread. */
    void settle() throws InterruptedException {
        // Each 20 ms sleep advances the looper by 100 ms, for about 1.3 s of wall-clock time, so
        // work posted from the timer thread gets to run.
        for (long end = System.currentTimeMillis() + 1300; System.currentTimeMillis() < end; Thread.sleep(20)) h.advance(100);
    }

    @Test
    public void statusTimerClearsTripAndCallImagesAndStampsTheService() {
        connect(h, "1.2.0");
        long before = System.currentTimeMillis();
        // Waiting for a stamp at least as new as the test's start time shows that the service
        // stored a fresh last-active time itself.
        VehicleHarness.await("last-active time stored", () -> prefs(h, "bluetoothPrefs").getLong("bluetooth_service_last_active_time_stamp", 0) >= before, h);
        // The trip code 41 and the call code 0xA2 are each reported in a frame, and each must be
        // answered with the blank packet.
        for (int code : new int[]{41, 0xA2}) {
            frame(h, code, 0);
            int from = h.writesTo(IMAGE).size();
            VehicleHarness.await("image " + code + " cleared", () -> imageFrom(h, from).length >= 193, h);
            assertArrayEquals(BLANK, Arrays.copyOf(imageFrom(h, from), 193));
        }
    }

    @Test
    public void statusTimerKeepsImagesWhileNavigatingOrRingingAndStopsWithTheService() throws Exception {
        connect(h, "1.2.0");
        // With navigation marked active the trip image stays, and with the phone ringing the call
        // image stays, so neither frame causes a write.
        prefs(h, "navPrefs").edit().putBoolean("is_google_nav_active_key", true).commit();
        frame(h, 41, 0);
        int from = h.writesTo(IMAGE).size();
        settle();
        shadowOf((TelephonyManager) h.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        frame(h, 0xA2, 0);
        settle();
        assertEquals(0, imageFrom(h, from).length);
        h.stop();
        // The stamp must not change across another settle after stop, which shows the timer ended
        // with the service.
        long stamp = prefs(h, "bluetoothPrefs").getLong("bluetooth_service_last_active_time_stamp", 0);
        settle();
        assertEquals("last-active time after the service is destroyed", stamp, prefs(h, "bluetoothPrefs").getLong("bluetooth_service_last_active_time_stamp", 0));
    }
}
