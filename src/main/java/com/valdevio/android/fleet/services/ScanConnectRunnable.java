/*
 * Runs on the main looper after a single scan result matches lastDeviceMac; it connects the
 * service's bleManager to that address with expectedDeviceKey and logs it.
 */
package com.valdevio.android.fleet.services;

import timber.log.Timber;

class ScanConnectRunnable implements Runnable {
    final ScanResultCallback scanCallback;

    ScanConnectRunnable(ScanResultCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    @Override
    public void run() {
        scanCallback.service.bleManager.connect(NordicBleService.lastDeviceMac, scanCallback.service.expectedDeviceKey);
        Timber.d("Scan result connecting to device" + NordicBleService.lastDeviceMac);
    }
}
