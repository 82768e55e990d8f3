package com.valdevio.android.fleet.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.valdevio.android.fleet.event.BusEvent;
import com.valdevio.android.fleet.model.BatteryRegressionData;
import com.valdevio.android.fleet.model.BatteryRegressionDataPoint;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.WriteRequest;
import no.nordicsemi.android.ble.callback.FailCallback;
import no.nordicsemi.android.ble.callback.SuccessCallback;
import no.nordicsemi.android.ble.data.Data;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * The vehicle link: service FF00 and the firmware revision of Device Information. Every result
 * reaches NordicBleService as a BusEvent, posted by the FleetDeviceCallbacks set here.
 */
public class VehicleBleManager extends BleManager {
    private static final String DELIMITER = "-1del-1m-1ter";
    private static final String OBD_WRITE_SUCCESS = "bt_event_obd_char_write_success";
    private static final String OBD_WRITE_FAIL = "bt_event_obd_char_write_fail";
    private static final String OTA_IN_PROGRESS_KEY = "device_firmware_version_update_in_progress";

    private final FleetDeviceCallbacks events = new BusEventCallbacks();
    private BluetoothGattCharacteristic obd, live, log, adc, image, ota, sync, regression, odo, key, firmware;
    private String deviceKey;
    private String firmwareVersion;
    /**
     * The battery regression version the device holds; -1 until a sync has read it.
     */
    private int batteryRegressionVersion = -1;

    public VehicleBleManager(@NonNull Context context) {
        super(context);
        setGattCallbacks(events);
    }

    /**
     * 16-bit id in the Bluetooth base UUID, for example 0xFF01 gives
     * 0000ff01-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    @NonNull
    @Override
    protected BleManagerGattCallback getGattCallback() {
        return new VehicleGattCallback();
    }

    @Override
    public void log(int priority, @NonNull String message) {
        Timber.log(priority, message);
    }

    /**
     * The key (URL-safe Base64) is written to the device while the link initialises; null writes
     * nothing (a device not yet activated).
     */
    public void connect(String mac, String deviceKey) {
        this.deviceKey = deviceKey;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || mac == null) return;
        connect(adapter.getRemoteDevice(mac)).retry(3, 100).useAutoConnect(false).enqueue();
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getBatteryRegressionVersion() {
        return batteryRegressionVersion;
    }

    public void writeObdData(byte[] data) {
        reportAsObdWrite(write(obd, data));
    }

    public void writeImageData(byte[] data) {
        write(image, data).split()
                .done(device -> events.onStatusMessage("bt_event_img_char_write_success"))
                .fail((device, status) -> events.onStatusMessage("bt_event_img_char_write_fail"))
                .enqueue();
    }

    public void sendImageData(byte[] data, SuccessCallback success, FailCallback fail) {
        write(image, data).split().done(success).fail(fail).enqueue();
    }

    public void disconnectDevice(SuccessCallback success, FailCallback fail) {
        disconnect().done(success).fail(fail).enqueue();
    }

    /**
     * Gives the device the time (epoch seconds), reads back the regression version it holds, then
     * reports the sync.
     */
    public void startDeviceSync() {
        write(sync, ByteBuffer.allocate(4).putInt((int) (System.currentTimeMillis() / 1000)).array()).enqueue();
        readCharacteristic(sync).with((device, data) -> {
            Integer version = data.getIntValue(Data.FORMAT_UINT8, 0);
            if (version != null) batteryRegressionVersion = version;
        }).done(device -> events.onStatusMessage("bt_event_device_sync_success")).enqueue();
    }

    /**
     * The table BatteryRegressionCallback stored: version, count, then per point voltage × 100 (2
     * bytes), soc (1 byte) and dte (2 bytes), big-endian.
     */
    public void sendBatteryRegressionData() {
        String json = getContext().getSharedPreferences("batteryPrefs", Context.MODE_PRIVATE).getString("battery_regression_data_key", null);
        if (json == null) return;
        BatteryRegressionData table = new Gson().fromJson(json, BatteryRegressionData.class);
        List<BatteryRegressionDataPoint> points = table.getDataPoints() != null ? table.getDataPoints() : new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.allocate(2 + 5 * points.size()).put((byte) table.getVersion()).put((byte) points.size());
        for (BatteryRegressionDataPoint point : points) {
            buffer.putShort((short) Math.round(point.getVoltage() * 100)).put((byte) Math.round(point.getSoc())).putShort((short) Math.round(point.getDte()));
        }
        write(regression, buffer.array()).done(device -> batteryRegressionVersion = table.getVersion()).enqueue();
    }

    /**
     * Its result is reported as an OBD write: the service's odometer-reset flags wait for that.
     */
    public void resetOdometer(int value) {
        reportAsObdWrite(write(odo, ByteBuffer.allocate(4).putInt(value).array()));
    }

    /**
     * Header byte (0x01 internal, 0x02 external) then the file, split by the library. The
     * update-in-progress flag is set now and cleared again if the write fails; otherwise
     * OtaStatusCallback clears it once the new firmware is reported.
     */
    public void startOta(String path, boolean isExternal) {
        File file = new File(path);
        byte[] data = new byte[(int) file.length() + 1];
        data[0] = (byte) (isExternal ? 0x02 : 0x01);
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data, 1, data.length - 1);
        } catch (IOException e) {
            Timber.e(e, "OTA file not read: %s", path);
            return;
        }
        SharedPreferences devicePrefs = getContext().getSharedPreferences("devicePrefs", Context.MODE_PRIVATE);
        devicePrefs.edit().putBoolean(OTA_IN_PROGRESS_KEY, true).apply();
        write(ota, data).split().fail((device, status) -> devicePrefs.edit().putBoolean(OTA_IN_PROGRESS_KEY, false).apply()).enqueue();
    }

    private WriteRequest write(BluetoothGattCharacteristic characteristic, byte[] data) {
        return writeCharacteristic(characteristic, data, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    private void reportAsObdWrite(WriteRequest request) {
        request.done(device -> events.onStatusMessage(OBD_WRITE_SUCCESS))
                .fail((device, status) -> events.onStatusMessage(OBD_WRITE_FAIL))
                .enqueue();
    }

    /**
     * A notified frame goes on as the event, DELIMITER and the bytes as uppercase hex separated by
     * single spaces ("0A 00 FF"). An empty value is dropped: the service reads the payload at
     * index 1.
     */
    private void reportFrame(String event, Data data) {
        if (data.getValue() == null || data.size() == 0) return;
        events.onStatusMessage(event + DELIMITER + HexUtil.bytesToHex(data.getValue()).replaceAll("(..)(?!$)", "$1 "));
    }

    private class VehicleGattCallback extends BleManagerGattCallback {
        @Override
        protected boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt) {
            BluetoothGattService service = gatt.getService(uuid(0xFF00));
            if (service == null) return false;
            obd = service.getCharacteristic(uuid(0xFF01));
            live = service.getCharacteristic(uuid(0xFF02));
            log = service.getCharacteristic(uuid(0xFF03));
            adc = service.getCharacteristic(uuid(0xFF04));
            image = service.getCharacteristic(uuid(0xFF05));
            ota = service.getCharacteristic(uuid(0xFF06));
            sync = service.getCharacteristic(uuid(0xFF07));
            regression = service.getCharacteristic(uuid(0xFF08));
            odo = service.getCharacteristic(uuid(0xFF09));
            key = service.getCharacteristic(uuid(0xFF0A));
            BluetoothGattService deviceInformation = gatt.getService(uuid(0x180A));
            firmware = deviceInformation != null ? deviceInformation.getCharacteristic(uuid(0x2A26)) : null;
            return true;
        }

        /**
         * Runs before the device is reported ready, so the firmware version is known by then.
         */
        @Override
        protected void initialize() {
            setNotificationCallback(live).with((device, data) -> reportFrame("obd_event_live_data", data));
            setNotificationCallback(log).with((device, data) -> reportFrame("obd_event_offline_data", data));
            setNotificationCallback(adc).with((device, data) -> reportFrame("obd_event_battery_adc_offline_data", data));
            enableNotifications(live).enqueue();
            enableNotifications(log).enqueue();
            enableNotifications(adc).enqueue();
            readCharacteristic(firmware).with((device, data) -> {
                String version = data.getStringValue(0);
                // Devices may pad the string with NUL bytes; trim drops them.
                firmwareVersion = version != null ? version.trim() : null;
            }).enqueue();
            if (deviceKey != null) write(key, Base64.decode(deviceKey, Base64.URL_SAFE | Base64.NO_WRAP)).enqueue();
        }

        @Override
        protected void onServicesInvalidated() {
            obd = live = log = adc = image = ota = sync = regression = odo = key = firmware = null;
            firmwareVersion = null;
            batteryRegressionVersion = -1;
        }
    }

    /**
     * Turns the link's events into the BusEvents NordicBleService handles. The manager names each
     * characteristic's event itself and passes it through onStatusMessage, since Data does not
     * tell which characteristic it came from.
     */
    private static class BusEventCallbacks implements FleetDeviceCallbacks {
        @Override
        public void onStatusMessage(String statusMsg) {
            EventBus.getDefault().post(new BusEvent(statusMsg));
        }

        @Override
        public void onDeviceConnecting(@NonNull BluetoothDevice device) {
            onStatusMessage("bt_event_state_connecting");
        }

        @Override
        public void onDeviceReady(@NonNull BluetoothDevice device) {
            onStatusMessage("bt_event_state_connected");
        }

        @Override
        public void onDeviceDisconnected(@NonNull BluetoothDevice device) {
            onStatusMessage("bt_event_state_disconnected");
        }

        /**
         * The library reports a dropped link here instead of onDeviceDisconnected.
         */
        @Override
        public void onLinkLossOccurred(@NonNull BluetoothDevice device) {
            onStatusMessage("bt_event_state_disconnected");
        }

        @Override
        public void onError(@NonNull BluetoothDevice device, @NonNull String message, int errorCode) {
            Timber.e("BLE error %d: %s", errorCode, message);
        }

        @Override
        public void onDeviceNotSupported(@NonNull BluetoothDevice device) {
            Timber.w("No vehicle service FF00 on %s", device.getAddress());
        }

        @Override
        public void onDeviceConnected(@NonNull BluetoothDevice device) {
        }

        @Override
        public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {
        }

        @Override
        public void onServicesDiscovered(@NonNull BluetoothDevice device, boolean optionalServicesFound) {
        }

        @Override
        public void onBondingRequired(@NonNull BluetoothDevice device) {
        }

        @Override
        public void onBonded(@NonNull BluetoothDevice device) {
        }

        @Override
        public void onBondingFailed(@NonNull BluetoothDevice device) {
        }

        @Override
        public void onWriteComplete(Data result) {
        }

        @Override
        public void onNotification(Data result) {
        }

        @Override
        public void onDataReceived(Data result) {
        }
    }
}
