/*
 * Starts a TBIT Bluetooth connection for the device held in FleetSessionCache. It initializes the
 * TbitBle SDK when needed and returns for a missing device or another device type. It also returns
 * when the SDK reports connection state 1, 2, 3 or 4. Otherwise it reports a connecting state and
 * calls TbitBle.connect with the device id and key. The result goes to ConnectResultCallback, and
 * bike state updates are only logged.
 */
package com.valdevio.android.fleet.services;

import com.valdevio.android.fleet.ble.BleInitCallback;
import com.valdevio.android.fleet.helper.FleetSessionCache;
import com.valdevio.android.fleet.model.Device;
import com.valdevio.scripts.type.DeviceType;
import com.tbit.tbitblesdk.Bike.TbitBle;
import com.tbit.tbitblesdk.Bike.model.BikeState;
import com.tbit.tbitblesdk.Bike.services.command.callback.StateCallback;

import timber.log.Timber;

class ConnectRunnable implements Runnable {
    final NordicBleService service;

    ConnectRunnable(NordicBleService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (!TbitBle.hasInitialized()) {
            // Initialization comes first because the state query and connect below go through the
            // SDK.
            TbitBle.initialize(service.getApplicationContext(), new BleInitCallback());
        }
        Device currentDevice = FleetSessionCache.getInstance(service.getApplicationContext()).getDevice();
        if (currentDevice == null || currentDevice.getDeviceType() == null || currentDevice.getDeviceType() != DeviceType.TBIT)
            return;
        int state = TbitBle.getBleConnectionState();
        // skip when a connection is already established or in progress
        if (state == 2 ||
                state == 3 ||
                state == 1 ||
                state == 4) {
            return;
        }
        // Sent before connect, so it always precedes the connected state or the delayed
        // disconnected state that the callback produces.
        service.sendPnpState("pnp_bt_event_state_connecting");
        TbitBle.connect(currentDevice.getDeviceId(), currentDevice.getKey(), new ConnectResultCallback(ConnectRunnable.this), new StateCallback() {
            @Override
            public void onStateUpdated(BikeState state) {
                Timber.d("bike state:" + state.toString());
            }
        });
    }
}
