// Stand-in for the iConcox BLE SDK (not the vendor's code): acts as an iConcox device in reach
// would, through the state of Android's Bluetooth adapter. Callbacks arrive on the main looper.
package com.csy.bl.ble;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.csy.bl.ble.common.utils.BleConfig;
import com.csy.bl.ble.common.utils.TypeConvert;
import com.csy.bl.ble.listener.OnBleManagerListener;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class IconCoxBleManager {
    private static IconCoxBleManager instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnBleManagerListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable scanTimeout = () -> {
        scanning = false;
        each(l -> { l.scanTimeOut(); l.endScanDevice(); });
    };
    private volatile boolean scanning;
    private volatile String connectedMac; // uppercase, null while no link is up

    /** One manager per application (a new application, as in each Robolectric test, gets a new one). */
    public static synchronized IconCoxBleManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new IconCoxBleManager(app);
        return instance;
    }

    private IconCoxBleManager(Context app) {
        context = app;
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                int s = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (s == BluetoothAdapter.STATE_ON) {
                    each(OnBleManagerListener::bluetoothOn);
                } else if (s == BluetoothAdapter.STATE_OFF) {
                    connectedMac = null;
                    scanning = false;
                    handler.removeCallbacks(scanTimeout);
                    each(OnBleManagerListener::bluetoothOff);
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /** A listener already added is not added twice. */
    public void addOnBleManagerListener(OnBleManagerListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public boolean isEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public void searchDevice() {
        searchDevice(true);
    }

    /** true starts a scan (adapter on, not already scanning) that ends after BleConfig's scan timeout; false stops it. */
    public void searchDevice(boolean start) {
        if (start == scanning || (start && !isEnabled())) return;
        scanning = start;
        handler.removeCallbacks(scanTimeout);
        if (start) {
            post(OnBleManagerListener::startScanDevice);
            handler.postDelayed(scanTimeout, BleConfig.getInstance().getScanTimeout());
        } else {
            post(OnBleManagerListener::endScanDevice);
        }
    }

    public void connect(String mac) {
        String m = mac == null ? null : mac.toUpperCase(Locale.ROOT);
        handler.post(() -> {
            if (isEnabled() && m != null && BluetoothAdapter.checkBluetoothAddress(m)) {
                connectedMac = m;
                each(OnBleManagerListener::connectionSuccess);
            } else {
                each(l -> l.connectionFailed(false));
            }
        });
    }

    /** Drops the link, if one is up; listeners hear disconnect(true). */
    public void disconnect() {
        if (connectedMac == null) return;
        connectedMac = null;
        post(l -> l.disconnect(true));
    }

    /**
     * Sends a command (hex of the encoded bytes); the device answers through getData. With the
     * adapter off a link still thought up is lost (disconnect(false)); with no link nothing
     * answers and cmdTimeTimeOut follows after BleConfig's send timeout.
     */
    public void sendHexStringCmd(String hex) {
        byte[] frame = TypeConvert.hexStringToBytes(hex);
        if (connectedMac != null && !isEnabled()) {
            connectedMac = null;
            post(l -> l.disconnect(false));
        }
        String reply = connectedMac == null ? null : reply(frame);
        if (reply != null) {
            post(l -> l.getData(reply));
        } else {
            int cmd = frame != null && frame.length > 3 ? frame[3] & 0xFF : -1;
            handler.postDelayed(() -> each(l -> l.cmdTimeTimeOut(cmd)), BleConfig.getInstance().getSendCmdTimeOut());
        }
    }

    /**
     * A frame is 23 24, length, command, data, 0D 0A; the answer is 23 24 02, command, then 01
     * (done) or 00 (refused), 0D 0A. The address check (command 00, data the MAC's octets in
     * reverse order) is refused unless it names the connected device; other commands are done.
     */
    private String reply(byte[] f) {
        int n = f == null ? 0 : f.length;
        if (n < 6 || f[0] != 0x23 || f[1] != 0x24 || f[n - 2] != 0x0D || f[n - 1] != 0x0A) return null;
        boolean ok = true;
        if (f[3] == 0) {
            StringBuilder mac = new StringBuilder();
            for (int i = 9; n == 12 && i >= 4; i--) mac.append(String.format("%02X", f[i] & 0xFF)).append(i > 4 ? ":" : "");
            ok = mac.toString().equals(connectedMac);
        }
        return String.format("232402%02X%s0D0A", f[3] & 0xFF, ok ? "01" : "00");
    }

    private void post(Consumer<OnBleManagerListener> event) {
        handler.post(() -> each(event));
    }

    private void each(Consumer<OnBleManagerListener> event) {
        for (OnBleManagerListener l : listeners) event.accept(l);
    }
}
