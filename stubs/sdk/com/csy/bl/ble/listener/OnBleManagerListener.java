// Stand-in for the iConcox BLE SDK (not the vendor's code): the events IconCoxBleManager reports.
package com.csy.bl.ble.listener;

import android.bluetooth.BluetoothDevice;

public interface OnBleManagerListener {
    void bluetoothOn();

    void bluetoothOff();

    void startScanDevice();

    void endScanDevice();

    /** isActive: the app asked for it (disconnect()), not a lost link. */
    void disconnect(boolean isActive);

    void connectionSuccess();

    /** content: the device's reply as uppercase hex. */
    void getData(String content);

    void scanTimeOut();

    void searchBleDevice(BluetoothDevice bluetoothDevice);

    void connectionFailed(boolean isVerifyPassword);

    /** cmd: the command byte that got no reply in time. */
    void cmdTimeTimeOut(int cmd);
}
