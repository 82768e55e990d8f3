/*
 * Checks the REST side of fleet sync: trip fetches through FleetDataSync and TripDataCallback, and
 * the vehicle snapshot through VehicleLastKnownLocationWorker and DataSyncer.StatusCallback. Each
 * test seeds SharedPreferences with a token and a stored vehicle. It then queues a JSON reply on a
 * local MockWebServer or hands a built Retrofit response straight to a callback. Finally it reads
 * the outcome back from preferences and from BusEvent messages caught on EventBus.
 */
package com.valdevio.android.fleet.sync;

import static com.valdevio.android.fleet.sync.GraphqlSyncTest.TOKEN;
import static com.valdevio.android.fleet.sync.GraphqlSyncTest.await;
import static com.valdevio.android.fleet.sync.GraphqlSyncTest.prefs;
import static org.junit.Assert.*;

import android.content.Context;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdevio.android.fleet.event.BusEvent;
import com.valdevio.android.fleet.graphql.FleetApi;
import com.valdevio.android.fleet.model.TripDataFeed;
import com.valdevio.android.fleet.workers.VehicleLastKnownLocationWorker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import retrofit2.Call;
import retrofit2.Response;

/** Trips and the vehicle snapshot from the REST data feed, this test's own server standing in for it. */
@RunWith(RobolectricTestRunner.class)
public class DataFeedTest {
    final Context ctx = RuntimeEnvironment.getApplication();
    final MockWebServer server = new MockWebServer();
    /**
     * Filled from whichever thread posts the event, since EventBus's default posting mode runs
     * onEvent on that thread, and read by await polling on the test thread; hence the synchronized
     * list.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Subscribe
    public void onEvent(BusEvent event) {
        events.add(event.getMessage());
    }

    @Before
    public void start() throws Exception {
        // Registered before any request starts so no event from the code under test is missed;
        // stop unregisters it so a later test's events never reach this instance's list.
        EventBus.getDefault().register(this);
        server.start();
        // Set only after server.start() so the URL carries the server's random port; assertSent
        // then sees the requests arrive here, and stop clears the property again.
        System.setProperty("fleet.datafeed.url", server.url("/").toString());
        // Seeds the token that assertSent expects as "Bearer " + TOKEN, and a stored vehicle whose
        // vin VIN9 is the one sent in the snapshot query.
        prefs("userPrefs").edit().putString("user_token_key", TOKEN).apply();
        prefs("vehiclePrefs").edit().putString("vehicle_json_key", "{\"vin\":\"VIN9\"}").apply();
    }

    @After
    public void stop() throws Exception {
        EventBus.getDefault().unregister(this);
        System.clearProperty("fleet.datafeed.url");
        server.shutdown();
    }

    /**
     * Wraps the JSON in a 200 Retrofit response so a callback can be driven directly, with no
     * request on the wire.
     */
    static Response<ResponseBody> reply(String json) {
        return Response.success(ResponseBody.create(json, MediaType.get("application/json")));
    }

    void assertSent(String path) throws InterruptedException {
        // Waits up to 5 s for the next recorded request, taken in arrival order, so each test
        // checks the single request it caused; the path includes the query string.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals(path, request.getPath());
        assertEquals("Bearer " + TOKEN, request.getHeader("Authorization"));
    }

    @Test
    public void tripsAreFetchedAndStoredWithTheirNestedLists() throws Exception {
        // Both flags start true so the test can see the success path clear each of them.
        prefs("tripPrefs").edit().putBoolean("trip_data_needs_refresh", true).putBoolean("trip_data_is_refreshing", true).apply();
        server.enqueue(new MockResponse().setBody("{\"trips\":[{\"tripId\":\"t-1\",\"vin\":\"VIN9\",\"distance\":6.4,"
                + "\"location\":[{\"timestamp\":\"a\",\"lat\":12.97,\"lng\":77.59},{\"timestamp\":\"b\",\"lat\":12.93,\"lng\":77.62}],"
                + "\"batteryVoltageAdc\":[{\"voltage\":52.1,\"timestamp\":\"a\"}],\"mode\":{\"ECONOMY\":0.6,\"RIDE\":0.4}}]}"));
        // Runs asynchronously, so the refreshed event is the signal that the reply was parsed and
        // stored; the asserted query shows the first page, 10 trips from offset 0.
        new FleetDataSync().fetchTripData(ctx, "VIN9", null);
        await(() -> events.contains("network_event_trip_data_refreshed"));
        assertSent("/v2/trips?vin=VIN9&first=10&skip=0");
        // The trips are stored as a JSON array; reading them back through TripDataFeed shows the
        // nested location, battery and mode objects survived, e.g. the second location point's lat
        // 12.93.
        List<TripDataFeed> trips = new Gson().fromJson(prefs("tripPrefs").getString("trip_data_key", null),
                new TypeToken<List<TripDataFeed>>() {}.getType());
        assertEquals(1, trips.size());
        assertEquals(6.4, trips.get(0).getDistance(), 0);
        assertEquals(12.93, trips.get(0).getLocation().get(1).getLat(), 0);
        assertEquals(52.1, trips.get(0).getBatteryVoltageAdc().get(0).getVoltage(), 0);
        assertEquals(0.4, trips.get(0).getMode().getRIDE(), 0);
        assertFalse(prefs("tripPrefs").getBoolean("trip_data_needs_refresh", true));
        assertFalse(prefs("tripPrefs").getBoolean("trip_data_is_refreshing", true));
    }

    @Test
    public void tripReplyOtherThan200ChangesNothingAndAFailureClearsOnlyRefreshing() {
        prefs("tripPrefs").edit().putBoolean("trip_data_needs_refresh", true)
                .putBoolean("trip_data_is_refreshing", true).putString("trip_data_key", "[]").apply();
        // The call is only built, never executed; the callback receives it alongside hand-made
        // responses.
        Call<ResponseBody> call = FleetApi.Companion.createFleetApi().getTrips("VIN9", 10, 0, "Bearer " + TOKEN);
        TripDataCallback callback = new TripDataCallback(ctx);
        // An HTTP 500, even with a body that looks like trips, leaves the refreshing flag set and
        // stores nothing.
        callback.onResponse(call, Response.error(500, ResponseBody.create("{\"trips\":[{}]}", MediaType.get("application/json"))));
        assertTrue(prefs("tripPrefs").getBoolean("trip_data_is_refreshing", false));
        // A transport failure clears only the refreshing flag: needs_refresh stays true, the
        // stored "[]" stays and no event is posted, so a later refresh still sees pending work.
        callback.onFailure(call, new IOException("offline"));
        assertFalse(prefs("tripPrefs").getBoolean("trip_data_is_refreshing", true));
        assertTrue(prefs("tripPrefs").getBoolean("trip_data_needs_refresh", false));
        assertEquals("[]", prefs("tripPrefs").getString("trip_data_key", null));
        assertTrue(events.isEmpty());
    }

    @Test
    public void workerFetchesTheSnapshotAndCachesSpeedAndCharge() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"status\":200,\"data\":{\"vin\":\"VIN9\",\"ignition\":{\"on\":false},"
                + "\"battery\":{\"soc\":76,\"voltage\":50.2},\"location\":{\"speed\":12.5,\"lat\":12.97}}}"));
        // as WorkManager runs it: the app's own configuration makes the worker by its class name
        Configuration config = ((Configuration.Provider) ctx).getWorkManagerConfiguration();
        // Data.EMPTY gives the worker no input, so the VIN it queries must come from the stored
        // vehicle JSON.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, config.getExecutor(), null, config.getWorkerFactory(), null, null);
        // Goes through the app's own worker factory, falling back to creating the class by name,
        // so the worker is built as WorkManager would build it.
        ListenableWorker worker = config.getWorkerFactory()
                .createWorkerWithDefaultFallback(ctx, VehicleLastKnownLocationWorker.class.getName(), params);
        // The worker reports success within 5 s, but the snapshot is stored by a later callback,
        // hence the await on the battery key.
        assertEquals(ListenableWorker.Result.success(), worker.startWork().get(5, TimeUnit.SECONDS));
        await(() -> prefs("vehiclePrefs").contains("vehicle_status_battery_key"));
        assertSent("/v2/vehicleSnapshot?vin=VIN9");
        // soc 76 reads back as a long and speed 12.5 as a float, matching the getters used.
        assertEquals(76, prefs("vehiclePrefs").getLong("vehicle_status_battery_key", -1));
        assertEquals(12.5f, prefs("vehiclePrefs").getFloat("vehicle_last_known_speed", -1), 0);
    }

    @Test
    public void snapshotChargeIsClampedAndStatusOther200OrNoVinChangesNothing() throws Exception {
        // Replaces the stored vehicle with one lacking a vin, so fetchVehicleSnapshot sends
        // nothing, as the final request count shows.
        prefs("vehiclePrefs").edit().putString("vehicle_json_key", "{\"model\":{}}").apply();
        new DataSyncer().fetchVehicleSnapshot(ctx);
        Call<ResponseBody> call = FleetApi.Companion.createFleetApi().getVehicleSnapshot("VIN9", "Bearer " + TOKEN);
        DataSyncer.StatusCallback callback = new DataSyncer.StatusCallback(ctx);
        // soc is clamped into 0..100: 130 is stored as 100, and below, -5 as 0.
        callback.onResponse(call, reply("{\"status\":200,\"data\":{\"battery\":{\"soc\":130}}}"));
        assertEquals(100, prefs("vehiclePrefs").getLong("vehicle_status_battery_key", -1));
        // This reply also carries speed 3.5, cached as a float.
        callback.onResponse(call, reply("{\"status\":200,\"data\":{\"battery\":{\"soc\":-5},\"location\":{\"speed\":3.5}}}"));
        assertEquals(0, prefs("vehiclePrefs").getLong("vehicle_status_battery_key", -1));
        // A body status of 404 inside an HTTP 200 is ignored: soc stays 0 and speed stays 3.5
        // rather than becoming 50 and 9.
        callback.onResponse(call, reply("{\"status\":404,\"data\":{\"battery\":{\"soc\":50},\"location\":{\"speed\":9}}}"));
        assertEquals(0, prefs("vehiclePrefs").getLong("vehicle_status_battery_key", -1));
        assertEquals(3.5f, prefs("vehiclePrefs").getFloat("vehicle_last_known_speed", -1), 0);
        assertEquals(0, server.getRequestCount()); // the stored vehicle without a VIN sent nothing
    }
}
