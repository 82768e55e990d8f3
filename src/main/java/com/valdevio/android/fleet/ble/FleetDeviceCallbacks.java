/*
 * Extends the Nordic BLE manager callbacks with hooks for completed writes, notifications,
 * received data and status text.
 */
package com.valdevio.android.fleet.ble;

import no.nordicsemi.android.ble.BleManagerCallbacks;
import no.nordicsemi.android.ble.data.Data;

public interface FleetDeviceCallbacks extends BleManagerCallbacks {
    public void onWriteComplete(Data result);
    public void onNotification(Data result);
    public void onStatusMessage(String statusMsg);
    public void onDataReceived(Data result);
}
