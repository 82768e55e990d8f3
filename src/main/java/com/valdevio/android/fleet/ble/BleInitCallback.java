package com.valdevio.android.fleet.ble;

import com.tbit.tbitblesdk.Bike.InitCallback;

import timber.log.Timber;

/**
 * Passed to TbitBle.initialize by ConnectRunnable, which goes on to connect right away; the SDK
 * is usable once initialize returns, so this only logs that it is ready.
 */
public class BleInitCallback implements InitCallback {
    @Override
    public void onInitialized() {
        Timber.d("TBIT SDK initialised");
    }
}
