/*
 * Handles the result code of the TbitBle connect that ConnectRunnable starts. A code of zero
 * reports a connected state and refreshes the foreground notification. Any other code cancels
 * pending SDK commands and schedules DisconnectTimerTask after 5000 ms.
 */
package com.valdevio.android.fleet.services;

import com.tbit.tbitblesdk.Bike.TbitBle;
import com.tbit.tbitblesdk.protocol.callback.ResultCallback;

import java.util.Timer;

class ConnectResultCallback implements ResultCallback {
    final ConnectRunnable connectRunnable;

    ConnectResultCallback(ConnectRunnable connectRunnable) {
        this.connectRunnable = connectRunnable;
    }

    @Override
    public void onResult(int code) {

        if (code != 0) {
            // If the SDK is not initialized, a failed code does nothing here and no timer is
            // scheduled.
            if (TbitBle.hasInitialized()) {
                TbitBle.cancelAllCommand();
                new Timer().schedule(new DisconnectTimerTask(ConnectResultCallback.this), 5000);
            }
        } else {
            connectRunnable.service.sendPnpState("pnp_bt_event_state_connected");
            connectRunnable.service.updateForegroundNotification();
        }
    }
}
