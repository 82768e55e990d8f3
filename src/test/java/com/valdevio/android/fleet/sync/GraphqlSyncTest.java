/*
 * Drives the GraphQL jobs of FleetDataSync (device pin, controller metadata, battery regression
 * table, model image, OTA status, odometer reset flag and emergency SMS) against a MockWebServer.
 * Its dispatcher records every request body and replies through the per-test answer function. Each
 * test sets answer, starts a job and waits with await for a preference, the session cache or a
 * BusEvent to change. It then checks what was stored and, through request, the variables and
 * bearer token sent. Later tests cover a missing token, HTTP 500, GraphQL errors and null data;
 * prefs and await are static and also used by DataFeedTest.
 */
package com.valdevio.android.fleet.sync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valdevio.android.fleet.event.BusEvent;
import com.valdevio.android.fleet.graphql.ApolloClientProvider;
import com.valdevio.android.fleet.helper.DownloadStateStore;
import com.valdevio.android.fleet.helper.FleetSessionCache;
import com.valdevio.android.fleet.model.BatteryRegressionData;
import com.valdevio.android.fleet.model.Device;
import com.valdevio.android.fleet.model.Vehicle;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** The GraphQL sync jobs, each from FleetDataSync, against this test's own server on R.string.server_link's port. */
@RunWith(RobolectricTestRunner.class)
public class GraphqlSyncTest {
    /**
     * Shared with DataFeedTest; every request must carry it as "Bearer " + TOKEN.
     */
    static final String TOKEN = "test-token-1";
    final Context ctx = RuntimeEnvironment.getApplication();
    final MockWebServer server = new MockWebServer();
    /** The request bodies as the server saw them. */
    final List<JsonObject> seen = Collections.synchronizedList(new ArrayList<>());
    /**
     * Messages of every BusEvent caught, in order; synchronized because EventBus calls onEvent on
     * whichever thread posts.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Per-test reply: given the recorded request body, returns the JSON to answer with, or null
     * for an HTTP 500. The default answers every request with 500.
     */
    Function<JsonObject, String> answer = body -> null;

    @Subscribe
    public void onEvent(BusEvent event) {
        events.add(event.getMessage());
    }

    @Before
    public void start() throws Exception {
        EventBus.getDefault().register(this);
        // The dispatcher runs on the server's own threads, concurrently with the test thread.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // GraphQL requests arrive as JSON POST bodies holding operationName and variables;
                // the Authorization header is copied into that body so request() can check the
                // token later without the RecordedRequest.
                JsonObject body = JsonParser.parseString(r.getBody().readUtf8()).getAsJsonObject();
                body.addProperty("authorization", r.getHeader("Authorization"));
                seen.add(body);
                String json = answer.apply(body);
                // A non-null answer passes through typed, so {"data":{"device":{...}}} gets
                // __typename on data, device and every object nested below.
                return json == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(typed(JsonParser.parseString(json)).toString());
            }
        });
        // A fixed port rather than a random one, matching the address the client is built with;
        // start fails if 4000 is already taken.
        server.start(4000);
        prefs("userPrefs").edit().putString("user_token_key", TOKEN).apply();
        // The device's two ids are sent in different places: deviceId D-9 in the device and OTA
        // variables, id dev-9 as the metadata clientId.
        prefs("devicePrefs").edit().putString("device_json_data_key", "{\"id\":\"dev-9\",\"deviceId\":\"D-9\"}").apply();
        prefs("vehiclePrefs").edit().putString("vehicle_json_key", "{\"vin\":\"VIN9\"}").apply();
    }

    @After
    public void stop() throws Exception {
        EventBus.getDefault().unregister(this);
        server.shutdown();
    }

    /**
     * Opens the application's private preferences by name, the same files the code under test
     * writes, so tests can seed and read them.
     */
    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Waits up to 5 s for the callbacks (background threads, some posting to the main looper). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 250 passes of about 20 ms make the 5 s limit; each pass idles the Robolectric main
        // looper first so callbacks posted there run on this thread.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checks once more after the loop, so a condition met during the last pass still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Apollo's models need __typename on every object; the server adds it as a real one would. */
    static JsonElement typed(JsonElement e) {
        // Recurses into array items and object values, so objects nested in arrays and in other
        // objects are all tagged; primitives and JSON null are returned unchanged.
        if (e.isJsonArray()) e.getAsJsonArray().forEach(GraphqlSyncTest::typed);
        if (e.isJsonObject()) {
            e.getAsJsonObject().entrySet().forEach(entry -> typed(entry.getValue()));
            // Added only after the entries have been walked, so the object is not changed while
            // its entry set is being iterated; every object gets the same name T.
            e.getAsJsonObject().addProperty("__typename", "T");
        }
        return e;
    }

    JsonObject request(String operation) {
        // Iterating a synchronized list needs its lock held, as the dispatcher thread may add
        // bodies meanwhile.
        synchronized (seen) {
            // Returns the first matching body, so a repeated operation yields its earliest
            // request; the token is asserted on that body only.
            for (JsonObject body : seen) if (body.has("operationName") && body.get("operationName").getAsString().equals(operation)) {
                assertEquals("Bearer " + TOKEN, body.get("authorization").getAsString());
                return body.getAsJsonObject("variables");
            }
        }
        // Reached when no recorded body names the operation, failing the test.
        throw new AssertionError(operation + " not sent");
    }

    @Test
    public void devicePinIsFetchedForTheStoredDeviceAndStored() throws Exception {
        answer = body -> "{\"data\":{\"device\":{\"get\":{\"pin\":\"2468\"}}}}";
        // The asserted variables show deviceId is taken from the stored device JSON's deviceId,
        // D-9.
        new FleetDataSync().fetchDeviceInfo(ctx);
        await(() -> "2468".equals(prefs("devicePrefs").getString("device_pin_key", null)));
        assertEquals("D-9", request("FetchDevice").getAsJsonObject("deviceWhereUniqueInputVar").get("deviceId").getAsString());
    }

    @Test
    public void controllerMetadataFiveTagsEachFlagSetThenClearedAndStored() throws Exception {
        // Holds every reply until the in-progress flags have been checked; without it a fast reply
        // could clear a flag before the first assertion.
        CountDownLatch hold = new CountDownLatch(1);
        answer = body -> {
            try { hold.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { throw new RuntimeException(e); }
            // Echoes the requested tag, so each stored value shows which request it came from: tag
            // read is stored as fmt-read.
            return "{\"data\":{\"metadata\":{\"controller\":\"fmt-" + body.getAsJsonObject("variables").getAsJsonObject("controllerInputVar").get("tag").getAsString() + "\"}}}";
        };
        // Each row holds the tag sent, its in-progress flag in networkingPrefs, and the
        // bluetoothPrefs key its file is stored under.
        String[][] tags = {{"read", "isReadDataDownloadInProgressKey", "bluetooth_controller_read_format_key"},
                {"write", "isParamWriteDataDownloadInProgressKey", "bluetooth_controller_write_format_key"},
                {"log", "isLogDataDownloadInProgressKey", "bluetooth_controller_log_format_key"},
                {"vehicleControl", "isVehicleControlDataDownloadInProgressKey", "bluetooth_vehicle_control_json_key"},
                {"batteryAdcLog", "isBatteryAdcLogDataDownloadInProgressKey", "bluetooth_battery_adc_log_json_key"}};
        // Version 1.2.7 is sent as 1.2, as asserted below, and one request goes out per tag.
        new FleetDataSync().refreshControllerMetadata(ctx, "1.2.7");
        // Checked as soon as the call returns, so all five flags must be set synchronously, before
        // any reply.
        for (String[] t : tags) assertTrue(t[0], prefs("networkingPrefs").getBoolean(t[1], false));
        // Releases all five held replies; each is then stored, clears its flag and posts one
        // event.
        hold.countDown();
        await(() -> events.size() == 5);
        for (String[] t : tags) {
            assertEquals("fmt-" + t[0], prefs("bluetoothPrefs").getString(t[2], null));
            assertFalse(t[0], prefs("networkingPrefs").getBoolean(t[1], true));
            // The event message is the fixed prefix followed by the tag.
            assertTrue(events.contains("network_event_controller_metadata_file_downloaded-1del-1m-1ter" + t[0]));
        }
        JsonObject input = request("DownloadControllerMetadata").getAsJsonObject("controllerInputVar");
        // clientId is the stored device's id dev-9, not its deviceId.
        assertEquals("1.2", input.get("version").getAsString());
        assertEquals("dev-9", input.get("clientId").getAsString());
    }

    @Test
    public void controllerMetadataForVersion1_0SkipsBatteryAdcLog() throws Exception {
        answer = body -> "{\"data\":{\"metadata\":{\"controller\":\"{}\"}}}";
        // For 1.0.4 only four tags are requested; batteryAdcLog is neither sent nor stored.
        new FleetDataSync().refreshControllerMetadata(ctx, "1.0.4");
        await(() -> events.size() == 4);
        assertEquals(4, server.getRequestCount());
        assertFalse(events.contains("network_event_controller_metadata_file_downloaded-1del-1m-1terbatteryAdcLog"));
        assertNull(prefs("bluetoothPrefs").getString("bluetooth_battery_adc_log_json_key", null));
    }

    @Test
    public void batteryRegressionTableIsStoredAndAnnounced() throws Exception {
        // batteryRegressionData arrives as a JSON string inside the reply, holding version 4 and
        // two points, and is stored so that it reads back as BatteryRegressionData.
        answer = body -> "{\"data\":{\"vehicles\":{\"batteryRegressionData\":\"{\\\"version\\\":4,\\\"data\\\":[{\\\"voltage\\\":42.5,\\\"soc\\\":0,\\\"dte\\\":0},{\\\"voltage\\\":54.6,\\\"soc\\\":100,\\\"dte\\\":80}]}\"}}}";
        new FleetDataSync().fetchBatteryRegression(ctx);
        await(() -> events.contains("network_event_battery_regression_data_refreshed"));
        BatteryRegressionData data = new Gson().fromJson(prefs("batteryPrefs").getString("battery_regression_data_key", null), BatteryRegressionData.class);
        assertEquals(4, data.getVersion());
        assertEquals(2, data.getDataPoints().size());
        assertEquals(54.6, data.getDataPoints().get(1).getVoltage(), 0);
        assertEquals(80, data.getDataPoints().get(1).getDte(), 0);
        // The VIN sent comes from the stored vehicle JSON.
        assertEquals("VIN9", request("FetchBatteryRegressionDataByVin").getAsJsonObject("vehicleWhereUniqueInput").get("vin").getAsString());
    }

    @Test
    public void modelImageIsWrittenOnceForItsModel() throws Exception {
        // The image is a data URI, and an empty errors array does not stop the reply from being
        // used.
        answer = body -> "{\"data\":{\"models\":{\"get\":{\"image\":\"data:image/png;base64,AAEC/w==\"}}},\"errors\":[]}";
        FleetDataSync sync = new FleetDataSync();
        sync.refreshModelImage(ctx, "m-1");
        await(() -> prefs("vehiclePrefs").getString("vehicle_model_image_file_path_key", null) != null);
        // Written under the app's external files dir, in vehicle_model_image, named by the model
        // id plus .png.
        File image = new File(ctx.getExternalFilesDir("vehicle_model_image"), "m-1.png");
        assertEquals(image.getAbsolutePath(), prefs("vehiclePrefs").getString("vehicle_model_image_file_path_key", null));
        // The base64 payload after the comma is decoded and written as raw bytes, here the four
        // asserted values.
        assertArrayEquals(new byte[]{0, 1, 2, -1}, Files.readAllBytes(image.toPath()));
        assertTrue(events.contains("network_event_vehicle_model_image_downloaded"));
        // the same model again is not fetched; another model is
        sync.refreshModelImage(ctx, "m-1");
        sync.refreshModelImage(ctx, "m-2");
        // Only two requests in all: the repeat for m-1 sent nothing, and the one for m-2 replaced
        // the stored path.
        await(() -> prefs("vehiclePrefs").getString("vehicle_model_image_file_path_key", "").endsWith("m-2.png"));
        assertEquals(2, server.getRequestCount());
        // seen.get(1) is the second request, confirming it was for m-2.
        assertEquals("m-2", seen.get(1).getAsJsonObject("variables").getAsJsonObject("modelWhereUniqueInput").get("id").getAsString());
    }

    @Test
    public void otaStatusSendsTheFirmwareAndClearsTheUpdateFlag() throws Exception {
        // Set first, so seeing it cleared is the sign that the mutation's reply was handled.
        prefs("devicePrefs").edit().putBoolean("device_firmware_version_update_in_progress", true).apply();
        answer = body -> "{\"data\":{\"device\":{\"markOtaStatus\":{\"id\":\"dev-9\",\"firmware\":\"2.0.1\"}}}}";
        new FleetDataSync().markOtaStatus(ctx, "2.0.1");
        await(() -> !prefs("devicePrefs").getBoolean("device_firmware_version_update_in_progress", true));
        JsonObject vars = request("MarkOTAStatus");
        assertEquals("D-9", vars.getAsJsonObject("deviceWhereUniqueInputVar").get("deviceId").getAsString());
        // The device is named by deviceId D-9 and the firmware string is sent as version.
        assertEquals("2.0.1", vars.getAsJsonObject("inputOtaStatusVar").get("version").getAsString());
    }

    @Test
    public void odoResetFlagStoresTheReturnedDeviceVehicleAndModel() throws Exception {
        answer = body -> "{\"data\":{\"vehicles\":{\"update\":{\"device\":{\"id\":\"dev-9\",\"deviceId\":\"D-9\",\"macId\":\"AA:BB\","
                + "\"status\":\"ACTIVATED\",\"type\":\"BLE\",\"firmware\":\"2.0.1\",\"updateStatus\":\"UP_TO_DATE\",\"odoResetRequired\":true,"
                + "\"vehicle\":{\"id\":\"veh-9\",\"vin\":\"VIN9\",\"metrics\":{\"odometer\":12.5},\"config\":{\"followMeHomeHeadLamp\":30},"
                + "\"model\":{\"id\":\"m-1\",\"name\":\"S1\",\"protocol\":\"BLE\",\"config\":{\"speedLimit\":25.9,\"speedDivisor\":12.7,"
                + "\"currentLimit\":15.6,\"batteryMinVoltage\":42.5,\"hillAssistStatus\":true}}}}}}}}";
        // The reply's device carries a vehicle and its model; the job stores all three in
        // FleetSessionCache and the reset flag in devicePrefs.
        new FleetDataSync().setOdoResetFlag(ctx, true);
        // Waits on the cache, since the device's vehicle is only there once the reply has been
        // handled.
        await(() -> FleetSessionCache.getInstance(ctx).getDevice().getVehicle() != null);
        assertTrue(prefs("devicePrefs").getBoolean("device_is_od_reset_required_key", false));
        Device device = FleetSessionCache.getInstance(ctx).getDevice();
        assertEquals("AA:BB", device.getMacId());
        assertEquals("2.0.1", device.getFirmware());
        // The casts compare whole parts: 12.7 and 15.6 from the reply are checked as 12 and 15.
        assertEquals(12, (int) device.getVehicle().getModel().getSpeedDivisor());
        assertEquals(15, (int) device.getVehicle().getModel().getCurrentLimit());
        assertEquals(42.5, device.getVehicle().getModel().getBatteryMinVoltageLimit(), 0);
        assertTrue(device.getVehicle().getModel().isHillAssist());
        Vehicle vehicle = FleetSessionCache.getInstance(ctx).getVehicle();
        assertEquals("veh-9", vehicle.getVehicleId());
        // The model's speedLimit 25.9, cast to int, gives 25.
        assertEquals(25, (int) vehicle.getChildSpeedLock()); // no lock of its own: the model's limit
        // The odometer 12.5 comes from the vehicle's metrics.
        assertEquals(12.5, vehicle.getOdoValue(), 0);
        JsonObject vars = request("SetOdoResetFlag");
        assertEquals("VIN9", vars.getAsJsonObject("vehicleWhereUniqueInputVar").get("vin").getAsString());
        // The flag passed to setOdoResetFlag goes into the device part of the input.
        assertTrue(vars.getAsJsonObject("inputResetOdoFlagVar").getAsJsonObject("device").get("odoResetRequired").getAsBoolean());
    }

    @Test
    public void sosSmsIsSentAndRecorded() throws Exception {
        // A crash timestamp is seeded so the test can see a successful send reset it to 0.
        prefs("appPrefs").edit().putLong("crash_timestamp_key", 1234).apply();
        answer = body -> "{\"data\":{\"sendEmergencySMS\":true}}";
        new FleetDataSync().sendEmergencySms(ctx, "Help at 12.9,77.5");
        // Waits on the sent timestamp, written once the reply reports success.
        await(() -> prefs("networkingPrefs").getLong("smsSentTimestampKey", 0) > 0);
        assertTrue(prefs("networkingPrefs").getBoolean("isSosSmsSentKey", false));
        assertFalse(prefs("networkingPrefs").getBoolean("isSosSmsInProgressKey", true));
        assertEquals(0, prefs("appPrefs").getLong("crash_timestamp_key", -1));
        assertEquals("Help at 12.9,77.5", request("SendEmergencySMS").getAsJsonObject("inputSMSVar").get("message").getAsString());
    }

    @Test
    public void withoutATokenThereIsNoClientAndNothingIsSent() {
        // clear().apply() removes the token, so createClient returns null.
        prefs("userPrefs").edit().clear().apply();
        assertNull(ApolloClientProvider.Companion.createClient(ctx));
        FleetDataSync sync = new FleetDataSync();
        // With no client each job returns without sending and without setting its flag, so the
        // checks right after the calls race no request.
        sync.fetchDeviceInfo(ctx);
        sync.downloadControllerMetadata(ctx, "read", "1.2");
        sync.sendEmergencySms(ctx, "Help");
        assertFalse(prefs("networkingPrefs").getBoolean("isReadDataDownloadInProgressKey", false));
        assertFalse(prefs("networkingPrefs").getBoolean("isSosSmsInProgressKey", false));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void failuresAndErrorRepliesClearTheFlagsAndKeepWhatWasStored() throws Exception {
        prefs("bluetoothPrefs").edit().putString("bluetooth_controller_read_format_key", "old").apply();
        prefs("appPrefs").edit().putLong("crash_timestamp_key", 1234).apply();
        // Two kinds of failure: the SMS gets a GraphQL error body over HTTP 200, while every other
        // request gets HTTP 500.
        answer = body -> body.get("operationName").getAsString().equals("SendEmergencySMS")
                ? "{\"data\":null,\"errors\":[{\"message\":\"gateway down\"}]}" : null; // metadata: HTTP 500
        // Preset to true, so the await passes only once the error reply has turned it false.
        DownloadStateStore.getInstance(ctx).saveBoolean("isSosSmsSentKey", true);
        FleetDataSync sync = new FleetDataSync();
        sync.downloadControllerMetadata(ctx, "read", "1.2");
        sync.sendEmergencySms(ctx, "Help");
        await(() -> !prefs("networkingPrefs").getBoolean("isReadDataDownloadInProgressKey", true)
                && !prefs("networkingPrefs").getBoolean("isSosSmsSentKey", true));
        // The failed download leaves the previously stored read format in place.
        assertEquals("old", prefs("bluetoothPrefs").getString("bluetooth_controller_read_format_key", null));
        assertFalse(prefs("networkingPrefs").getBoolean("isSosSmsInProgressKey", true));
        // The crash timestamp stays 1234, because only a successful send resets it.
        assertEquals(1234, prefs("appPrefs").getLong("crash_timestamp_key", -1));
        assertTrue(events.isEmpty());
    }

    @Test
    public void repliesWithoutDataClearTheFlagAndThrowNothing() throws Exception {
        List<Throwable> thrown = Collections.synchronizedList(new ArrayList<>());
        // Exceptions on background threads would otherwise pass unseen; they are collected here,
        // and the previous handler is restored in finally so later tests keep it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        try {
            answer = body -> body.get("operationName").getAsString().equals("SetOdoResetFlag")
                    ? "{\"data\":null,\"errors\":[{\"message\":\"no such vehicle\"}]}" : "{\"data\":{\"metadata\":null}}";
            FleetDataSync sync = new FleetDataSync();
            sync.setOdoResetFlag(ctx, true);
            sync.downloadControllerMetadata(ctx, "read", "1.2");
            // Two recorded requests and a cleared read flag mark both replies as handled.
            await(() -> server.getRequestCount() == 2 && !prefs("networkingPrefs").getBoolean("isReadDataDownloadInProgressKey", true));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(Collections.emptyList(), thrown);
        // A null metadata stores nothing.
        assertNull(prefs("bluetoothPrefs").getString("bluetooth_controller_read_format_key", null));
        assertTrue(events.isEmpty());
    }

    @Test
    public void emptyImageClearsTheStoredPathSoTheNextRefreshFetches() throws Exception {
        // Seeds a stored path to a file that is not there.
        prefs("vehiclePrefs").edit().putString("vehicle_model_image_file_path_key", "/gone/m-1.png").apply();
        // An empty image string writes no file and posts no event, and the stored path is removed
        // so a later refresh for m-1 fetches again.
        answer = body -> "{\"data\":{\"models\":{\"get\":{\"image\":\"\"}}}}";
        new FleetDataSync().refreshModelImage(ctx, "m-1");
        await(() -> prefs("vehiclePrefs").getString("vehicle_model_image_file_path_key", null) == null);
        assertTrue(events.isEmpty());
    }
}
