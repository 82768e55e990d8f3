/*
 * Stands in for the phone's Bluetooth stack and the vehicle during tests of the running
 * NordicBleService. Construction resets the service's static state and subscribes this object to
 * the default EventBus, so every posted message lands in events until stop() unregisters it.
 * start() builds the service, and post(), advance() and idle() drive the main looper. For a
 * connect, advertise() feeds a scan result to the app's scan callbacks and acceptConnection()
 * answers its GATT connection with a vehicle service and a device-information service. The
 * characteristics built by add() record each value written to a writable one in writes, keyed by
 * its 16-bit id.
 */
package com.valdevio.android.fleet.services;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.valdevio.android.fleet.event.BusEvent;
import com.valdevio.android.fleet.h.battery.FrameParseMode;
import com.valdevio.android.fleet.model.Device;
import com.valdevio.android.fleet.model.Model;
import com.valdevio.android.fleet.model.Vehicle;
import com.valdevio.scripts.type.DeviceStatus;
import com.valdevio.scripts.type.DeviceType;
import com.valdevio.scripts.type.ModelProtocol;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host's part for tests of the running service: the phone's Bluetooth adapter and the vehicle
 * (a GATT peer with service FF00 and the firmware revision), the cached device, and the events the
 * app posts. Each write the app makes to a characteristic is recorded.
 */
public class VehicleHarness {
    /**
     * Separator the service splits event messages on; tests join the event name and its argument
     * with it.
     */
    public static final String DELIMITER = "-1del-1m-1ter";
    public static final String MAC = "C4:7F:51:00:00:01";
    public static final String KEY = "P4ocXpstR-CmwxhdcvS5AQ==";
    /**
     * Short ids of the vehicle service's characteristics; uuid() expands each into a full
     * Bluetooth base UUID.
     */
    public static final int OBD = 0xFF01, LIVE = 0xFF02, LOG = 0xFF03, ADC = 0xFF04, IMAGE = 0xFF05, OTA = 0xFF06,
            SYNC = 0xFF07, REGRESSION = 0xFF08, ODO = 0xFF09, KEY_CHAR = 0xFF0A;

    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every BusEvent message and every subscriber exception, in arrival order. Copy-on-write
     * because timers and network callbacks may add from other threads while a test reads.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Written values per characteristic id. Entries are created lazily by writesTo(), so an id
     * that was never written reads as an empty list rather than null.
     */
    public final Map<Integer, List<byte[]>> writes = new ConcurrentHashMap<>();
    public ServiceController<NordicBleService> controller;
    public NordicBleService service;
    public BluetoothGatt gatt;
    /**
     * Characteristics built by add(), so notifyFrame() can find the object the app discovered.
     */
    private final Map<Integer, BluetoothGattCharacteristic> characteristics = new ConcurrentHashMap<>();

    public VehicleHarness() {
        // Grants the location permissions before the service is built, with the adapter already
        // on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // These statics outlive a single test in the same JVM, so each harness clears them;
        // otherwise a scan or connection left over from an earlier test would change how the
        // service reacts.
        NordicBleService.isScanning = false;
        NordicBleService.vehicleLiveStatus = null;
        NordicBleService.lastDeviceMac = null;
        NordicBleService.connectionState = BluetoothProfile.STATE_DISCONNECTED;
        FrameParseMode.reset();
        // Registers for both subscriber methods below; stop() must unregister, or the next test's
        // harness and this one would both record events.
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onEvent(BusEvent event) {
        events.add(event.getMessage());
    }

    @Subscribe
    public void onFailure(SubscriberExceptionEvent event) {
        // Exceptions thrown inside any subscriber, including the service's own, show up in events
        // as text, so a failing handler is visible to assertions instead of being lost.
        events.add(event.throwable.toString());
    }

    public static UUID uuid(int id) {
        // %04x gives lower-case hex, so uuid(0xFF01) yields 0000ff01-0000-1000-8000-00805f9b34fb.
        // The test's 0x180A, 0x2A26 and 0x2902 expand the same way.
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    /** A device as the server would have cached it, with its vehicle and model. */
    public Device cacheDevice(DeviceStatus status, String firmware) {
        Model model = new Model();
        model.setId("model-1");
        model.setName("Model One");
        model.setProtocol(ModelProtocol.BLE);
        model.setSpeedLimit(25);
        Vehicle vehicle = new Vehicle();
        vehicle.setVin("MD9VLD00000000001");
        vehicle.setVehicleId("veh-1");
        vehicle.setChildSpeedLock(-1);
        vehicle.setModel(model);
        Device device = new Device();
        device.setId("dev-1");
        device.setDeviceId("VLD-DEV-0001");
        device.setMacId(MAC);
        device.setKey(KEY);
        device.setPin("4321");
        device.setStatus(status);
        device.setDeviceType(DeviceType.BLE);
        device.setFirmware(firmware);
        device.setVehicle(vehicle);
        // Stored as well as returned, so a test can change the device and call saveDevice() again.
        saveDevice(device);
        return device;
    }

    public void saveDevice(Device device) {
        Gson gson = new Gson();
        // Both stores use commit(), which writes synchronously, so a service created right after
        // this already reads the JSON.
        app.getSharedPreferences("devicePrefs", Context.MODE_PRIVATE).edit().putString("device_json_data_key", gson.toJson(device)).commit();
        app.getSharedPreferences("vehiclePrefs", Context.MODE_PRIVATE).edit().putString("vehicle_json_key", gson.toJson(device.getVehicle())).commit();
    }

    public NordicBleService start() {
        // Flags 0 and start id 1. The service is created and started but not bound.
        controller = Robolectric.buildService(NordicBleService.class).create().startCommand(0, 1);
        service = controller.get();
        // The host lists the service as running (Robolectric answers only what is set).
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, NordicBleService.class);
        // Without this entry, any running-services query made through ActivityManager would come
        // back empty.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        idle();
        return service;
    }

    public void stop() {
        EventBus.getDefault().unregister(this);
        if (controller != null) controller.destroy();
        idle();
    }

    public void post(String message) {
        EventBus.getDefault().post(new BusEvent(message));
        idle();
    }

    /** Runs the main looper's due tasks a few times, so work that posts more work finishes. */
    public void idle() {
        // One idle() runs only tasks that are already queued. Ten passes let chains of about that
        // many hops complete; work scheduled for a later time waits for advance().
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idle();
    }

    public void advance(long millis) {
        // Moves the main looper's clock forward, so delayed tasks due within millis run. The
        // idle() after it drains whatever those tasks post.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        idle();
    }

    /** Waits a bounded time for background work (timers, network callbacks), idling the looper. */
    public static void await(String what, BooleanSupplier condition, VehicleHarness harness) {
        // Wall-clock bound of 5 s. Each pass advances looper time by 100 ms and sleeps 20 ms of
        // real time, so a timed task and a background thread can both make progress. With a null
        // harness, only real time passes.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (harness != null) harness.advance(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Checks once more after the loop, so a condition that became true on the last pass still
        // passes. On timeout the message names what was awaited.
        assertTrue(what, condition.getAsBoolean());
    }

    /** The vehicle in reach: the scan finds its MAC. */
    public void advertise() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        BluetoothManager manager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        // No scan record and an RSSI of -50. Only the device's MAC carries meaning here.
        ScanResult result = new ScanResult(device, null, -50, System.nanoTime());
        // Delivered to every callback the app has registered with the shadow scanner; if no scan
        // is running, nothing happens.
        for (ScanCallback callback : shadowOf(manager.getAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle();
    }

    /** The vehicle answers the app's GATT connection with its services, reporting this firmware. */
    public void acceptConnection(String firmware) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC);
        // The app opens GATT asynchronously after the scan result, so this polls instead of
        // reading straight away.
        await("app opened a GATT connection", () -> !shadowOf(device).getBluetoothGatts().isEmpty(), this);
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService vehicle = new BluetoothGattService(uuid(0xFF00), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE, notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                read = BluetoothGattCharacteristic.PROPERTY_READ;
        // Write-only command characteristics. They record writes and send no notifications.
        for (int id : new int[]{OBD, IMAGE, OTA, REGRESSION, ODO, KEY_CHAR}) add(vehicle, id, write);
        for (int id : new int[]{LIVE, LOG, ADC}) add(vehicle, id, notify);
        // SYNC is both readable and writable. Its starting value 0 is what the app reads as the
        // vehicle's regression version. This setValue call itself passes through the recording
        // override.
        add(vehicle, SYNC, write | read).setValue(new byte[]{0});
        BluetoothGattService information = new BluetoothGattService(uuid(0x180A), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The firmware revision string (0x2A26) the app reads. It is read-only, so it is never
        // recorded as a write.
        add(information, 0x2A26, read).setValue(firmware.getBytes());
        // Clears the entries that the setup's own setValue calls recorded, such as SYNC's initial
        // 0, so writes start with only what the app sends.
        writes.clear();
        shadowGatt.addDiscoverableService(vehicle);
        shadowGatt.addDiscoverableService(information);
        // Services are made discoverable before the connected callback fires, so the discovery
        // that follows finds both of them.
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // The link counts as ready only once the service posts its connected event, after its
        // setup. Asserting before then would race with it.
        await("link ready", () -> events.contains("bt_event_state_connected"), this);
    }

    /** Scan, connect and initialise the link the way the service does for a connect request. */
    public void connect(String firmware) {
        // Same path as a user's connect request: the event, then the scan result, then the GATT
        // answer, in that order.
        post("bt_event_request_connect_to_device" + DELIMITER + MAC);
        advertise();
        acceptConnection(firmware);
    }

    /** The vehicle notifies a frame on LIVE, LOG or ADC. */
    public void notifyFrame(int id, byte[] frame) {
        // As Android does: the value is set first; the callback's default hands on to the older form that Nordic BLE 2.4.0 reads.
        characteristics.get(id).setValue(frame);
        // Fires on the app's own GATT callback as the vehicle would. idle() then runs whatever the
        // app posts in response.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristics.get(id), frame);
        idle();
    }

    public List<byte[]> writesTo(int id) {
        // Creates and keeps an empty list on first use, so the recording in add() and a test's
        // read share one list.
        return writes.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>());
    }

    private BluetoothGattCharacteristic add(BluetoothGattService service, int id, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(id), properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE) {
            @Override
            public boolean setValue(byte[] value) {
                // The shadow GATT sets each written value here; reads of values the test gave
                // pass through setValue too, so only writable characteristics record.
                if ((getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0 && value != null) {
                    // Cloned, so later changes to the caller's array don't alter what was
                    // recorded.
                    writesTo(id).add(value.clone());
                    // The vehicle's SYNC read answers the regression version it holds, not the time written.
                    if (id == SYNC && getValue() != null) return true;
                }
                return super.setValue(value);
            }
        };
        // NOTIFY characteristics get a 0x2902 client configuration descriptor, which the app needs
        // for enabling notifications.
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        // A later add() with the same id replaces the earlier entry here.
        characteristics.put(id, characteristic);
        return characteristic;
    }
}
