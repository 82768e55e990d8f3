/*
 * Robolectric checks of the TBIT and iConcox links inside NordicBleService. The tests drive them
 * with EventBus requests, an adapter-off broadcast and direct data calls, and read the results
 * from the pnp_ and bt_gps_iconcox bus events, the strings the iConcox manager hands its
 * listeners, preferences, WorkManager tags, notifications and private fields read by reflection.
 * Each test caches a device as JSON in devicePrefs before acting. Delayed main-looper work is
 * advanced in virtual time with idle and idleFor. TBIT status-timer work runs on a java.util.Timer
 * in wall-clock time and is awaited with waitFor. Static SDK state and the iConcox flag are reset
 * before and after every test.
 */
package com.valdevio.android.fleet.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.csy.bl.ble.IconCoxBleManager;
import com.csy.bl.ble.listener.OnBleManagerListener;
import com.google.gson.Gson;
import com.tbit.tbitblesdk.Bike.TbitBle;
import com.valdevio.android.fleet.event.BusEvent;
import com.valdevio.android.fleet.model.Device;
import com.valdevio.android.fleet.model.Vehicle;
import com.valdevio.android.fleet.workers.VehicleLastKnownLocationWorker;
import com.valdevio.scripts.type.DeviceType;

import androidx.work.WorkManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** The TBIT and iConcox links, driven through the running service and the SDK stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PnpConnectionTest {
    /**
     * D is placed between the parts of an iConcox response event; MAC is the address cached for
     * the device.
     */
    private static final String D = "-1del-1m-1ter", MAC = "AA:BB:CC:DD:EE:01";
    private static final String CONNECTING = "pnp_bt_event_state_connecting", CONNECTED = "pnp_bt_event_state_connected",
            DISCONNECTED = "pnp_bt_event_state_disconnected";
    /**
     * Events can arrive on the Timer thread while the test thread reads the list, hence a
     * concurrent list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<String> deviceReplies = new CopyOnWriteArrayList<>();
    private Application app;
    private ServiceController<NordicBleService> controller;

    @Subscribe
    public void onBusEvent(BusEvent e) {
        // Only link events are kept, so exact list comparisons are not disturbed by the service's
        // other bus traffic.
        if (e.getMessage().startsWith("pnp_") || e.getMessage().startsWith("bt_gps_iconcox")) events.add(e.getMessage());
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // TBIT's initialised state and the iConcox flag are static, so both are cleared so that no
        // earlier test leaks into this one.
        TbitBle.destroy();
        NordicBleService.isIconCoxConnected = false;
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        EventBus.getDefault().unregister(this);
        TbitBle.destroy();
        NordicBleService.isIconCoxConnected = false;
    }

    @Test
    public void tbitRequestConnectsOnlyATbitDeviceOnceAndLeavesALinkThatIsUp() throws Exception {
        adapter(true);
        start(DeviceType.BLE, MAC);
        assertTrue(TbitBle.hasInitialized());
        // A device cached as BLE does not trigger a TBIT connection: the state stays 0 and no link
        // events appear.
        assertEquals(0, TbitBle.getBleConnectionState());
        assertTrue(events.isEmpty());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1 is captured now, so the connection's re-post can be detected as a
        // different object.
        Notification before = shadowOf(nm).getNotification(1);

        cacheDevice(DeviceType.TBIT, MAC);
        EventBus.getDefault().post(new BusEvent("bt_event_request_connect_tbit"));
        EventBus.getDefault().post(new BusEvent("bt_event_request_connect_tbit")); // on its way: nothing
        idle();
        // A single CONNECTING, CONNECTED pair shows that the second request, sent while
        // connecting, was ignored.
        assertEquals(Arrays.asList(CONNECTING, CONNECTED), events);
        assertEquals("VIN-9", app.getSharedPreferences("lastVehiclePrefs", 0).getString("last_connected_device_vin", null));
        // Connecting enqueues work tagged with the worker's class name; the future is waited on
        // for at most 10 s.
        assertFalse(WorkManager.getInstance(app).getWorkInfosByTag(VehicleLastKnownLocationWorker.class.getName()).get(10, TimeUnit.SECONDS).isEmpty());
        assertNotNull(shadowOf(nm).getNotification(1));
        assertNotSame(before, shadowOf(nm).getNotification(1));

        EventBus.getDefault().post(new BusEvent("bt_event_request_connect_tbit")); // up: nothing
        idle();
        // The list is unchanged, so a request while connected starts nothing.
        assertEquals(Arrays.asList(CONNECTING, CONNECTED), events);
    }

    @Test
    public void tbitStatusTimerConnectsAndARefusalReportsDisconnectedAndConnectsAgain5sLater() {
        // With the adapter off, the timer's first attempt is refused.
        adapter(false);
        start(DeviceType.BLE, MAC);
        cacheDevice(DeviceType.TBIT, MAC);
        waitFor(CONNECTING, 12000); // the status timer tries about every 10 s of wall-clock time
        long refusedAt = System.currentTimeMillis();
        assertEquals(Arrays.asList(CONNECTING), events);

        waitFor(DISCONNECTED, 8000);
        // At least 4.5 s must pass between the first CONNECTING seen and DISCONNECTED.
        assertTrue(System.currentTimeMillis() - refusedAt >= 4500);
        // Turning the adapter on before the next attempt lets that attempt succeed.
        adapter(true);
        waitFor(CONNECTED, 3000);
        assertEquals(Arrays.asList(CONNECTING, DISCONNECTED, CONNECTING, CONNECTED), events);
    }

    @Test
    public void iconcoxScansConnects3sLaterVerifiesAddress4sLaterMapsRepliesAndLosesTheLink() throws Exception {
        NordicBleService service = connectIconcox();
        // The address check goes out exactly 4 s after connecting: nothing at 3999 ms, one reply
        // at 4000 ms.
        idleFor(3999);
        assertTrue(deviceReplies.isEmpty());
        idleFor(1);
        // the device accepts the check only when it names its own MAC, octets reversed
        assertEquals(Arrays.asList("23240200010D0A"), deviceReplies);
        // After an accepted check, message 2001 is no longer pending on the handler; after a
        // refused check it stays pending.
        assertFalse(iconCoxHandler(service).hasMessages(2001));

        // These calls feed device data straight into the service. Each string becomes a
        // cmd_response event carrying the string the event names, then a boolean, with D between
        // the parts. Indexes 3 and 4 follow DISCONNECTED, CONNECTING and CONNECTED.
        service.getData("23240203010D0A");
        service.getData("23240205000D0A");
        assertEquals(Arrays.asList("bt_gps_iconcox_cmd_response" + D + "2324010300000D0A" + D + "true",
                "bt_gps_iconcox_cmd_response" + D + "2324010500000D0A" + D + "false"), events.subList(3, 5));

        adapter(false);
        // Both the adapter shadow and the STATE_OFF broadcast are needed to drop the link, which
        // leaves DISCONNECTED last and the static flag false.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertEquals(DISCONNECTED, events.get(events.size() - 1));
        assertFalse(NordicBleService.isIconCoxConnected);
    }

    @Test
    public void iconcoxAddressCheckForAnotherMacIsRefusedAndTimesOut() throws Exception {
        NordicBleService service = connectIconcox();
        cacheDevice(DeviceType.ICONCOX, "11:22:33:44:55:66");
        idleFor(4000);
        // A null target works here because the field is static. The expected command holds the
        // newly cached MAC's octets in reverse: 11:22:33:44:55:66 gives 665544332211.
        assertEquals("23240600" + "665544332211" + "0D0A", field(null, "addressVerificationCommand"));
        assertEquals(Arrays.asList("23240200000D0A"), deviceReplies);
        assertTrue(iconCoxHandler(service).hasMessages(2001));
        // Five more seconds with no accepted reply set the timed-out flag.
        idleFor(5000);
        assertEquals(true, field(service, "iconCoxVerifyTimedOut"));
    }

    /** Starts the service for a cached iConcox device, requests the link and lets the 3 s connect delay pass. */
    private NordicBleService connectIconcox() {
        adapter(true);
        NordicBleService service = start(DeviceType.ICONCOX, MAC);
        assertTrue(events.isEmpty());
        boolean[] scanning = {false};
        // The singleton manager's listener records the scan start and every string it receives
        // through getData.
        IconCoxBleManager.getInstance(app).addOnBleManagerListener(new Listener() {
            @Override
            public void startScanDevice() {
                scanning[0] = true;
            }

            @Override
            public void getData(String content) {
                deviceReplies.add(content);
            }
        });
        EventBus.getDefault().post(new BusEvent("bt_event_request_connect_iconcox"));
        idle();
        assertTrue(scanning[0]);
        // A request posts DISCONNECTED at once; CONNECTING and CONNECTED come only after exactly
        // 3000 ms of virtual time.
        assertEquals(Arrays.asList(DISCONNECTED), events);
        idleFor(2999);
        assertEquals(1, events.size());
        idleFor(1);
        assertEquals(Arrays.asList(DISCONNECTED, CONNECTING, CONNECTED), events);
        assertTrue(NordicBleService.isIconCoxConnected);
        return service;
    }

    private NordicBleService start(DeviceType type, String mac) {
        cacheDevice(type, mac);
        controller = Robolectric.buildService(NordicBleService.class);
        // The service is started without an intent.
        NordicBleService service = controller.create().startCommand(0, 1).get();
        idle();
        return service;
    }

    private void cacheDevice(DeviceType type, String mac) {
        Device device = new Device();
        device.setDeviceType(type);
        device.setMacId(mac);
        device.setDeviceId("dev-9");
        device.setKey("key-9");
        Vehicle vehicle = new Vehicle();
        vehicle.setVin("VIN-9");
        device.setVehicle(vehicle);
        // The device is stored with Gson under device_json_data_key.
        app.getSharedPreferences("devicePrefs", 0).edit().putString("device_json_data_key", new Gson().toJson(device)).commit();
    }

    private static void adapter(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // Advancing the looper's virtual clock makes delayed messages run at exact offsets, with
        // no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the event arrives from a java.util.Timer thread, at most timeoutMs of wall-clock time. */
    private void waitFor(String event, long timeoutMs) {
        // The Timer runs in real time, so this loop uses the wall clock and idles the main looper
        // between 20 ms sleeps, letting work posted to the main looper run.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!events.contains(event) && System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The failure message lists the events seen, for diagnosis.
        assertTrue(event + " within " + timeoutMs + " ms, got " + events, events.contains(event));
    }

    private static Object field(Object service, String name) throws Exception {
        // Reflection reaches private fields; pass null as service for a static field.
        Field f = NordicBleService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(service);
    }

    private static Handler iconCoxHandler(NordicBleService service) throws Exception {
        return (Handler) field(service, "iconCoxHandler");
    }

    /**
     * Empty bodies let an anonymous subclass override only the callbacks it needs.
     */
    private static class Listener implements OnBleManagerListener {
        public void bluetoothOn() {}
        public void bluetoothOff() {}
        public void startScanDevice() {}
        public void endScanDevice() {}
        public void disconnect(boolean isActive) {}
        public void connectionSuccess() {}
        public void getData(String content) {}
        public void scanTimeOut() {}
        public void searchBleDevice(BluetoothDevice bluetoothDevice) {}
        public void connectionFailed(boolean isVerifyPassword) {}
        public void cmdTimeTimeOut(int cmd) {}
    }
}
