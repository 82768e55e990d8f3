/*
 * Runs on the main looper after a batch scan result matches; it asks the service's bleManager to
 * connect to the static lastDeviceMac with the service's expectedDeviceKey.
 */
package com.valdevio.android.fleet.services;

import timber.log.Timber;

class BatchScanConnectRunnable implements Runnable {
    final ScanResultCallback scanCallback;

    BatchScanConnectRunnable(ScanResultCallback scanCallback) {
        this.scanCallback = scanCallback;
    }

    @Override
    public void run() {
        scanCallback.service.bleManager.connect(NordicBleService.lastDeviceMac, scanCallback.service.expectedDeviceKey);
        Timber.d("Batch Scan result connecting to device" + NordicBleService.lastDeviceMac);
    }
}
