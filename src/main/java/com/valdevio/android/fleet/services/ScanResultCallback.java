/*
 * Compares Nordic BLE scan results with the static NordicBleService.lastDeviceMac, trimming each
 * address first. A match sets isDeviceFound. If the service is running and connectionState is
 * disconnected, it also posts a connect runnable to the service's main looper. Failed scans are
 * ignored.
 */
package com.valdevio.android.fleet.services;

import android.bluetooth.BluetoothProfile;
import android.os.Handler;

import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

class ScanResultCallback extends ScanCallback {
    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // The address is compared exactly after trimming, so a MAC that differs only in letter
        // case does not match.
        if (result.getDevice().getAddress().trim().equals(NordicBleService.lastDeviceMac)) {
            NordicBleService.isDeviceFound = true;
            //check if service is running and device is disconnected
            if (service.isServiceRunning(NordicBleService.class) && NordicBleService.connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                Handler mainHandler = new Handler(service.getMainLooper());
                mainHandler.post(new ScanConnectRunnable(ScanResultCallback.this));
            }
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        // Only matching addresses act. Each match in the disconnected, running case posts a
        // connect and continues. A match in any other case returns and skips the rest of the
        // batch. For example, with results A matching while disconnected, then B matching while
        // connected, A posts and B returns.
        for (ScanResult result : results) {
            if (result.getDevice().getAddress().trim().equals(NordicBleService.lastDeviceMac)) {
                NordicBleService.isDeviceFound = true;
                //check if service is running and device is disconnected
                if (service.isServiceRunning(NordicBleService.class) && NordicBleService.connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                    Handler mainHandler = new Handler(service.getMainLooper());
                    mainHandler.post(new BatchScanConnectRunnable(ScanResultCallback.this));
                    continue;
                }
                return;
            }
        }
    }

    @Override
    public void onScanFailed(int errorCode) {

    }

    /**
     * Supplies the looper, bleManager and key that the posted runnables use.
     */
    final NordicBleService service;

    ScanResultCallback(NordicBleService service) {
        this.service = service;
    }
}
