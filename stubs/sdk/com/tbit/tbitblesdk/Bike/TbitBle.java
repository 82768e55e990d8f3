// Stand-in for the TBIT BLE SDK (not the vendor's code): acts as a TBIT device in reach would,
// through the state of Android's Bluetooth adapter. Callbacks arrive on the main looper.
package com.tbit.tbitblesdk.Bike;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tbit.tbitblesdk.Bike.model.BikeState;
import com.tbit.tbitblesdk.Bike.services.command.callback.StateCallback;
import com.tbit.tbitblesdk.protocol.callback.ResultCallback;

public final class TbitBle {
    private static final int DISCONNECTED = 0, CONNECTING = 1, CONNECTED = 2;
    private static final int ERR_NOT_INITIALISED = -1, ERR_BLUETOOTH_OFF = -2, ERR_NO_DEVICE_OR_KEY = -3;
    private static volatile Handler handler; // non-null while initialised
    private static volatile int state = DISCONNECTED;

    private TbitBle() {
    }

    public static void initialize(Context context, InitCallback callback) {
        handler = new Handler(Looper.getMainLooper());
        state = DISCONNECTED;
        if (callback != null) handler.post(callback::onInitialized);
    }

    public static boolean hasInitialized() {
        return handler != null;
    }

    /** 0 disconnected, 1 connecting, 2 connected; a link drops when the adapter is off. */
    public static int getBleConnectionState() {
        if (state != DISCONNECTED && !adapterOn()) state = DISCONNECTED;
        return state;
    }

    public static void connect(String deviceId, String key, ResultCallback resultCallback, StateCallback stateCallback) {
        Handler h = handler;
        if (h == null) {
            resultCallback.onResult(ERR_NOT_INITIALISED);
            return;
        }
        state = CONNECTING;
        h.post(() -> {
            int code = !adapterOn() ? ERR_BLUETOOTH_OFF : isEmpty(deviceId) || isEmpty(key) ? ERR_NO_DEVICE_OR_KEY : 0;
            state = code == 0 ? CONNECTED : DISCONNECTED;
            resultCallback.onResult(code);
            if (code == 0 && stateCallback != null) stateCallback.onStateUpdated(new BikeState(deviceId));
        });
    }

    public static void cancelAllCommand() {
        // No command queue is kept here (the app sends no TBIT commands): nothing to cancel.
    }

    public static void destroy() {
        Handler h = handler;
        if (h != null) h.removeCallbacksAndMessages(null);
        handler = null;
        state = DISCONNECTED;
    }

    private static boolean adapterOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
