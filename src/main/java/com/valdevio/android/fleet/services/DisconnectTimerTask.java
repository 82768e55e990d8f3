/*
 * Fires on the Timer thread 5000 ms after a failed TBIT connect; it reports a disconnected state,
 * then calls the service's connectTbit.
 */
package com.valdevio.android.fleet.services;

import java.util.TimerTask;

class DisconnectTimerTask extends TimerTask {
    final ConnectResultCallback connectResultCallback;

    DisconnectTimerTask(ConnectResultCallback connectResultCallback) {
        this.connectResultCallback = connectResultCallback;
    }

    @Override
    public void run() {
        connectResultCallback.connectRunnable.service.sendPnpState("pnp_bt_event_state_disconnected");
        connectResultCallback.connectRunnable.service.connectTbit();
    }
}
