/*
 * Runs as a foreground Android service that holds the BLE link to a vehicle controller through
 * VehicleBleManager and an optional second link through IconCoxBleManager, and pushes status text
 * or 48x32 monochrome images to the vehicle display. Almost all control arrives as BusEvent
 * strings in onEventBusMessage, where payload fields follow DELIMITER_1. Connection events reset
 * the per-connection flags. Each live frame is parsed into the static vehicleLiveStatus, which
 * then drives crash detection, high-beam media keys, one-shot control-parameter and odometer-reset
 * writes, and encrypted log files that hold one record per line. Location callbacks update the
 * static currentLocation and run the geofence lock logic, while a one-second timer clears stale
 * images and checks crash alerts and phone state. onStartCommand must run before any event is
 * handled, because it creates bleManager, the font maps and the subscriptions the rest relies on.
 */
package com.valdevio.android.fleet.services;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.c.NativeController;
import com.csy.bl.ble.IconCoxBleManager;
import com.csy.bl.ble.common.utils.BleConfig;
import com.csy.bl.ble.common.utils.TypeConvert;
import com.csy.bl.ble.listener.OnBleManagerListener;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valdevio.android.fleet.R;
import com.valdevio.android.fleet.ble.HexUtil;
import com.valdevio.android.fleet.ble.VehicleBleManager;
import com.valdevio.android.fleet.event.BusEvent;
import com.valdevio.android.fleet.h.battery.BatteryAdcParameters;
import com.valdevio.android.fleet.h.battery.BatteryAdcParser;
import com.valdevio.android.fleet.h.battery.FrameParseMode;
import com.valdevio.android.fleet.h.battery.LockCommandBuilder;
import com.valdevio.android.fleet.h.battery.OfflineDataParser;
import com.valdevio.android.fleet.h.battery.VehicleParamsCommandBuilder;
import com.valdevio.android.fleet.h.battery.VehicleStatus2;
import com.valdevio.android.fleet.h.battery.VehicleStatusParser;
import com.valdevio.android.fleet.helper.BitmapUtils;
import com.valdevio.android.fleet.helper.DownloadStateStore;
import com.valdevio.android.fleet.helper.FleetSessionCache;
import com.valdevio.android.fleet.helper.Version;
import com.valdevio.android.fleet.helper.geo.GeoFenceUtil;
import com.valdevio.android.fleet.helper.storage.CryptoUtil;
import com.valdevio.android.fleet.helper.storage.TripAdviceStore;
import com.valdevio.android.fleet.model.BatteryRegressionData;
import com.valdevio.android.fleet.model.Device;
import com.valdevio.android.fleet.model.GeoFencing;
import com.valdevio.android.fleet.model.Model;
import com.valdevio.android.fleet.model.User;
import com.valdevio.android.fleet.model.Vehicle;
import com.valdevio.android.fleet.receivers.StopSignalReceiver;
import com.valdevio.android.fleet.sync.FleetDataSync;
import com.valdevio.android.fleet.workers.VehicleLastKnownLocationWorker;
import com.valdevio.scripts.type.DeviceStatus;
import com.valdevio.scripts.type.DeviceType;
import com.valdevio.scripts.type.DeviceUpdateStatus;
import com.valdevio.scripts.type.FenceType;
import com.valdevio.scripts.type.ModelProtocol;
import com.tbit.tbitblesdk.Bike.TbitBle;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.ble.callback.FailCallback;
import no.nordicsemi.android.ble.callback.SuccessCallback;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * Implements OnBleManagerListener so that IconCoxBleManager can call back into the listener
 * methods at the end of the class; initIconCoxBle registers this instance. Most fields are static
 * so other classes can read the connection and live state without a reference to the service.
 */
public class NordicBleService extends Service implements OnBleManagerListener {
    /**
     * Separates fields inside BusEvent message strings. For example,
     * "bt_event_request_connect_to_device" + DELIMITER_1 + mac, split on DELIMITER_1, yields the
     * MAC at index 1. The filler-byte events also carry a repeat count at index 2.
     */
    private static final String DELIMITER_1 = "-1del-1m-1ter";
    private static final String CHANNEL_ID = "valdevio_connection_status_channel";
    // iConcox handler messages
    private static final int MSG_COMMAND_RESPONSE_TIMEOUT = 1001;
    /**
     * When handled, this message posts itself again 10 s later. Once it is in the queue it keeps
     * the scan loop going until the handler's messages are removed.
     */
    private static final int MSG_CONNECT_DELAY = 1004; // iConcox periodic rescan
    /**
     * Both status messages carry a Boolean in msg.obj. The handler copies it into
     * isIconCoxConnected after posting the PNP state event.
     */
    private static final int MSG_SEND_DELAY_UPDATA_BL_STATUS_CONNECTED = 1005;
    private static final int MSG_SEND_DELAY_UPDATA_BL_STATUS_DISCONNECTED = 1006;
    /**
     * Scheduled 4 s after connectionSuccess. Handling it sends the address verification and arms
     * MSG_ADDRESS_VERIFY_TIMEOUT.
     */
    private static final int MSG_START_ADDRESS_VERIFY = 1007;
    /**
     * Posted 3 s after connectIconCoxByMac starts a scan. The handler then connects to the MAC
     * held by the session's Device, not to the MAC passed into connectIconCoxByMac.
     */
    private static final int MSG_CONNECT_TIMEOUT = 1010;
    /**
     * Fires 5 s after a verification is sent unless handleIconCoxResponse removes it first. When
     * it fires it only sets iconCoxVerifyTimedOut, which lets the next connectIconCoxByMac call
     * start over.
     */
    private static final int MSG_ADDRESS_VERIFY_TIMEOUT = 2001;

    /**
     * Latest fix, shared across the app. It is set by locationCallback and by the last-location
     * fallback in buildLiveJson, and read by checkGeoFence, handleLiveData and buildLiveJson. It
     * stays null until the first fix arrives.
     */
    public static Location currentLocation;
    /**
     * Both intervals are in milliseconds. They are read only when startLocationUpdates builds its
     * request, so later changes do not affect a request that is already running.
     */
    public static long locationUpdateInterval = 3000;
    public static long fastestLocationUpdateInterval = 1000;
    /**
     * Holds the most recent verification command. sendEncryptedCommand compares each outgoing
     * command with it to decide whether to arm the response timeout and which log line to write.
     */
    private static String addressVerificationCommand = "";
    /**
     * Written only from iconCoxHandler's status messages, so it changes one message-loop pass
     * after setIconCoxLinkState runs. connectIconCox and MSG_CONNECT_DELAY read it to skip work
     * while linked.
     */
    public static boolean isIconCoxConnected = false;
    /**
     * Last parsed live frame. handleLiveData sets it even when parsing returns null, and a
     * disconnect or a locked-device event clears it. Most methods that act on vehicle state return
     * early while it is null.
     */
    public static VehicleStatus2 vehicleLiveStatus;
    private static HashMap<Integer, Integer> testImageMap;
    private static HashMap<Character, Integer> largeFontMap;
    private static HashMap<Character, Integer> compactFontMap;
    /**
     * Size of one packed display frame. sendBitmapToBle stores 8 vertical pixels per byte, so a
     * 48x32 bitmap gives 48 columns times 4 bands, which is 192 bytes.
     */
    private static int imageDataLength = 192;
    static String lastDeviceMac;
    private static String lastDeviceName;
    private static String deviceKey;
    private static String firmwareVersion;
    /**
     * Mirrors the bt_event_state_* events. The notification text, checkGeoFence,
     * checkBatteryRegression and the kill_switch branch all read it instead of asking bleManager.
     */
    static int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Guards startBleScan against running two scans at once. stopBleScan clears it, and so do a
     * manual disconnect and the scan timeout.
     */
    public static boolean isScanning = false;
    /**
     * Reset to false when a scan starts. stopBleScan posts "bt_event_device_not_found" only if it
     * is still false and the stop was not manual.
     */
    public static boolean isDeviceFound = false;
    /**
     * Timestamp of the last frame written to the live log. writeLiveLog skips frames whose
     * timestamp is not newer. It is reset to -1 on connect and after a failed write so that the
     * next frame is written.
     */
    private static long lastLiveLogTimestamp;
    /**
     * Set when the address-verify timeout fires and cleared when a new verification starts. Either
     * this flag or an unlinked state lets connectIconCoxByMac tear the link down and rescan.
     */
    private boolean iconCoxVerifyTimedOut = false;
    /**
     * Tracks the IconCox link as set by setIconCoxLinkState. The callbacks below keep it in step
     * with the manager's reports.
     */
    private boolean iconCoxLinked = false;
    private FleetDataSync dataSyncHelper = new FleetDataSync();
    /**
     * Called on the looper given in startLocationUpdates. It stores each fix, keeps the last known
     * position in userPrefs for every protocol except PNP, notifies listeners, and then evaluates
     * the geofence with the new position.
     */
    private LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult.getLastLocation() != null) {
                currentLocation = locationResult.getLastLocation();
                Vehicle vehicle = FleetSessionCache.getInstance(getApplicationContext()).getVehicle();
                if (vehicle != null && vehicle.getModel() != null) {
                    // A model with no protocol is treated like a non-PNP model, so its position is
                    // still saved.
                    if (vehicle.getModel().getProtocol() == null || !vehicle.getModel().getProtocol().equals(ModelProtocol.PNP)) {
                        SharedPreferences.Editor editor = getSharedPreferences("userPrefs", Context.MODE_PRIVATE).edit();
                        // Both puts share one editor, so each apply commits everything written to
                        // that editor so far; the second apply holds both coordinates.
                        editor.putString("vehicle_last_known_latitude", String.valueOf(currentLocation.getLatitude())).apply();
                        editor.putString("vehicle_last_known_longitude", String.valueOf(currentLocation.getLongitude())).apply();
                    }
                }
                EventBus.getDefault().post(new BusEvent("gen_event_location_updated"));
                //
                checkGeoFence();
            }
        }
    };
    /**
     * Display image codes. sendBitmapToBle appends one of these as the final byte of an image, and
     * code paths compare vehicleLiveStatus.getImageCode() against them to tell which image is on
     * screen.
     */
    private final int MSG_NOTIFY_STATE = 40;
    private final int MSG_TEST_SCENE_1 = 41;
    private final int MSG_TEST_SCENE_2 = 42;
    private final int MSG_SETTINGS_CHANGED = 43;
    private final int MSG_GEO_FENCE_VEHICLE_OUTSIDE_BOUNDS = 44;
    //
    private final byte MSG_TYPE_TEXT_DATA_DYNAMIC = (byte) 0xA1;
    private final byte MSG_TYPE_TEXT_INFO_NORMAL = (byte) 0xA2;
    private final byte MSG_TYPE_TEXT_INFO_TOP = (byte) 0xA3;
    private final byte MSG_TYPE_TEXT_INFO_BOTTOM = (byte) 0xA4;
    private final byte MSG_TYPE_TEXT_INFO_MIDDLE = (byte) 0xA5;
    private final byte MSG_TYPE_ALERT_INFO = (byte) 0xA6;
    private final byte MSG_TYPE_VEHICLE_LOCKED = (byte) 0xA7;
    private final byte MSG_TYPE_VEHICLE_UNLOCKED = (byte) 0xA8;
    private final byte MSG_TYPE_HANDLE_LOCKED = (byte) 0xA9;
    private final byte MSG_TYPE_HANDLE_UNLOCKED = (byte) 0xAA;
    private final byte MSG_TYPE_SEAT_UNLOCKED = (byte) 0xAB;
    private final byte MSG_TYPE_AC = (byte) 0xAC;
    private final byte MSG_TYPE_AD = (byte) 0xAD;
    /**
     * Lines per live log file: writeLiveLog rolls to a new file at this count.
     */
    private final int LIVE_LOG_LINE_LIMIT = 10;
    /**
     * Created in initBleManager from onStartCommand. It stays null until then, and most event
     * branches dereference it without a check.
     */
    VehicleBleManager bleManager = null;
    // live
    private double lastTurnDistance = -1;
    private Bitmap lastTripBitmap = null;
    //
    private String lastTripTitle = null;
    private String lastTripText = null;
    private String lastTripEta = null;
    //
    private final int CONTROL_PARAMS_LENGTH = 11;
    /**
     * Built on the thread that constructs the service, which is the main thread, so scan timeouts
     * run there.
     */
    private final Handler scanTimeoutHandler = new Handler();
    private BluetoothLeScannerCompat bleScanner;
    /**
     * Advanced modulo 10 in sendTripAdviceImage. Values 8 and 9 select the ETA image, so 2 of
     * every 10 trip updates show the ETA.
     */
    private long tripImageCounter;
    /**
     * Device key the scan is expected to match. It is null for an INITIALIZED device and the
     * stored key for ACTIVATED or RESET devices; connectToDevice sets it before scanning.
     */
    String expectedDeviceKey = null;
    /**
     * Set before a settings write. The next OBD write success then posts the settings-changed icon
     * event, and any success or failure clears the flag.
     */
    private boolean settingsWritePending = false;
    /**
     * Each pair follows one cycle: "initiated" is set when the write goes out, and the next OBD
     * write success sets "applied" and clears "initiated". While either is true the matching send
     * method returns early, so the write happens once per connection or sync.
     */
    private boolean controlParamsApplied = false;
    private boolean controlParamsInitiated = false;
    private boolean odoResetApplied = false;
    private boolean odoResetInitiated = false;
    /**
     * Image-characteristic write state, updated only on the main looper from the image write
     * success and fail events.
     */
    private boolean imageTxStarted = false;
    private boolean imageTxFirstDone = false;
    private boolean imageTxFinalPending = false;
    private boolean imageTxFinalDone = false;
    // logging
    private File liveLogFile = null;
    private File offlineLogFile = null;
    private File batteryAdcLogFile = null;
    //
    private boolean lastHighBeamState = false;
    //
    private ArrayList<Long> highBeamToggleTimes;
    //
    private final int MSG_MEDIA_KEY = 88;
    /**
     * A burst ends this many milliseconds after its last toggle, because checkHighBeam restarts
     * the delayed message on every toggle.
     */
    private final int MEDIA_KEY_DELAY_MS = 750;
    /**
     * Runs once a toggle burst goes quiet and turns the toggle count into a media key press, with
     * a down and an up event. For example, on, off, on, off in quick succession gives 4 toggles,
     * which sends MEDIA_NEXT. Counts other than 2, 4 or 6 send nothing.
     */
    private Handler mediaKeyHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == MSG_MEDIA_KEY) {
                AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                Timber.d("media : processing high beam changes");
                if (highBeamToggleTimes == null) {
                    // not init
                    return false;
                }
                // 2 toggles sends play/pause, 4 sends next and 6 sends previous.
                if (highBeamToggleTimes.size() == 2) {
                    mgr.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                    mgr.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
                } else if (highBeamToggleTimes.size() == 4) {
                    mgr.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
                    mgr.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
                } else if (highBeamToggleTimes.size() == 6) {
                    mgr.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                    mgr.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
                } else {
                    highBeamToggleTimes.clear();
                }
                // The list is cleared after every burst, so the next burst counts from zero
                // whatever key was sent.
                highBeamToggleTimes.clear();
            }
            return false;
        }
    });
    /**
     * One Timer thread. startStatusTimer schedules the one-second task on it, and
     * cancelStatusTimer stops it.
     */
    private Timer statusTimer;
    /**
     * Sliding window of Y acceleration for checkCrash. It is recreated on each connect so that
     * samples from an earlier link do not mix in.
     */
    private ArrayList<Float> accelerationSamples;
    @SuppressLint("HandlerLeak")
    private Handler iconCoxHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CONNECT_TIMEOUT:
                    // The PNP "connecting" event goes out before the connect call, even when no
                    // MAC is stored and nothing is connected.
                    sendPnpState("pnp_bt_event_state_connecting");
                    Device deviceC = FleetSessionCache.getInstance(getApplicationContext()).getDevice();
                    if (deviceC != null && deviceC.getMacId() != null && !deviceC.getMacId().isEmpty()) {
                        IconCoxBleManager.getInstance(getApplicationContext()).connect(deviceC.getMacId());
                    }
                    break;
                case MSG_ADDRESS_VERIFY_TIMEOUT:
                    // Removing any other copy makes sure a single timeout is handled only once.
                    iconCoxHandler.removeMessages(MSG_ADDRESS_VERIFY_TIMEOUT);
                    iconCoxVerifyTimedOut = true;
                    Timber.d("Address verification timed out, actively disconnect and reconnect");
                    break;
                case MSG_CONNECT_DELAY:
                    if (!isIconCoxConnected) {
                        IconCoxBleManager.getInstance(getApplicationContext()).searchDevice();
                        Timber.d("iConcox BL=== Start scanning:===searchDevice===");
                    } else {
                        Timber.d("iConcox BL=== mConnected   Don't scan:===searchDevice===");
                    }
                    // Any queued scan message is removed before the new one is posted, so at most
                    // one 10 s cycle is pending.
                    iconCoxHandler.removeMessages(MSG_CONNECT_DELAY);
                    Message delayMsg = iconCoxHandler.obtainMessage();
                    delayMsg.what = MSG_CONNECT_DELAY;
                    iconCoxHandler.sendMessageDelayed(delayMsg, 10000);
                    break;
                case MSG_SEND_DELAY_UPDATA_BL_STATUS_CONNECTED:
                    sendPnpState("pnp_bt_event_state_connected");
                    Timber.d("case MSG_SEND_DELAY_UPDATA_BL_STATUS_DISCONNECTED : | MSG_SEND_DELAY_UPDATA_BL_STATUS_CONNECTED");
                    // obj holds the Boolean passed to setIconCoxLinkState; the unboxing assumes
                    // the sender always sets it.
                    isIconCoxConnected = (Boolean) msg.obj;
                    break;
                case MSG_SEND_DELAY_UPDATA_BL_STATUS_DISCONNECTED:
                    sendPnpState("pnp_bt_event_state_disconnected");
                    isIconCoxConnected = (Boolean) msg.obj;
                    break;
                case MSG_START_ADDRESS_VERIFY:
                    // A fresh verification starts with the timed-out flag clear; only
                    // MSG_ADDRESS_VERIFY_TIMEOUT can set it again.
                    iconCoxVerifyTimedOut = false;
                    sendAddressVerification();
                    iconCoxHandler.removeMessages(MSG_ADDRESS_VERIFY_TIMEOUT);
                    // Gives the device 5 s to answer the verification before the timeout marks the
                    // link for reconnection.
                    Message timeoutMsg = new Message();
                    timeoutMsg.what = MSG_ADDRESS_VERIFY_TIMEOUT;
                    iconCoxHandler.sendMessageDelayed(timeoutMsg, 5000);
                    break;
                default:
                    break;
            }
        }
    };
    private ScanCallback scanCallback = new ScanResultCallback(this);
    /**
     * Listens for adapter state changes registered in onStartCommand. When the adapter turns on,
     * it tries the normal auto-connect, which respects the user's manual-disconnect flag.
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // The action string equals BluetoothAdapter.ACTION_STATE_CHANGED, and the extra key
            // equals BluetoothAdapter.EXTRA_STATE.
            if (intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
                int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
                // When the adapter comes back on, the service reconnects to the last device unless
                // the user disconnected manually.
                if (state == BluetoothAdapter.STATE_ON) {
                    autoConnectLastDevice(false);
                }
            }
        }
    };

    public NordicBleService() {
    }

    /**
     * This is a started service only; returning null means clients cannot bind and must talk to it
     * through EventBus.
     */
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sets the service up in an order the later steps depend on. The notification is checked
     * first, bleManager must exist before autoConnectLastDevice reads its state, and the EventBus
     * registration comes before the auto-connect so that the connection events it triggers reach
     * this instance. Every call repeats the whole sequence.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        resetLiveValues();
        //
        if (buildNotification() == null) {
            EventBus.getDefault().post(new BusEvent("kill_switch"));
            return super.onStartCommand(intent, flags, startId);
        }
        getSharedPreferences("generalPrefs", Context.MODE_PRIVATE).edit().putBoolean("notification_listener_connected_key", false).apply();
        // Notification id 1 is the same id updateForegroundNotification uses, so later status
        // updates replace this notification instead of adding new ones.
        startForeground(1, buildNotification());
        initBleManager();
        // The image and font maps must be filled before any bitmap text is drawn, because
        // sendBitmapText and drawTextOnBitmap look glyphs up in them.
        initScreenImageMap();
        initLargeFontMap();
        initCompactFontMap();
        // Expected controller params left from an earlier session are cleared so that they are not
        // taken as pending for the new link.
        clearExpectedParams();
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        autoConnectLastDevice(false);
        IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
        registerReceiver(this.bluetoothStateReceiver, filter);
        startStatusTimer();
        // Drops references to any earlier log files so that logging starts with new files for this
        // session.
        clearLogFiles();
        refreshDeviceData();
        refreshBatteryRegressionData();
        startLocationUpdates();
        // Tries the TBIT link once at start; after that the status timer retries it every ten
        // seconds.
        connectTbit();
        Timber.d("BLE service started");
        //
        return super.onStartCommand(intent, flags, startId);
    }

    @Subscribe
    public void onEventBusMessage(BusEvent event) {
        Timber.d(event.getMessage());
        if (event.getMessage().contains("bt_event_request_connect_to_device")) {
            Timber.d("Connecting to device%s", "bt_event_request_connect_to_device");
            // The MAC is stored in the static lastDeviceMac before connecting, so other readers
            // see the requested device even if the connect returns early.
            String macId = event.getMessage().split(DELIMITER_1)[1];
            lastDeviceMac = macId;
            connectToDevice(macId);
        } else if (event.getMessage().equals("start_stm_internal_ota")) {
            // OTA starts on the main looper because this event may arrive on any thread.
            // sendOtaFile picks internal.bin or external.bin from the flag.
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    sendOtaFile(false);
                }
            });
        } else if (event.getMessage().equals("start_stm_external_ota")) {
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    sendOtaFile(true);
                }
            });
        } else if (event.getMessage().equals("bt_event_img_char_write_success")) {
            // Tracks the two-step image transfer. The first success after a start marks the first
            // write done. A success while only the final write is pending resets all four flags to
            // idle.
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (imageTxStarted) {
                        imageTxStarted = false;
                        imageTxFirstDone = true;
                        if (imageTxFinalPending) {
                        }
                    } else if (imageTxFinalPending) {
                        imageTxStarted = false;
                        imageTxFirstDone = false;
                        imageTxFinalPending = false;
                        imageTxFinalDone = false;
                    }
                }
            });
        } else if (event.getMessage().equals("bt_event_img_char_write_fail")) {
            // Any failure during a transfer resets all four flags to idle.
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (imageTxStarted || imageTxFinalPending) {
                        imageTxStarted = false;
                        imageTxFirstDone = false;
                        imageTxFinalPending = false;
                        imageTxFinalDone = false;
                    }
                }
            });
        } else if (event.getMessage().contains("bt_event_request_write_controller_params")) {
            // Each token of the payload is one hex byte separated by a space. For example, "0A FF"
            // becomes {0x0A, (byte) 0xFF}. A token that is not hex throws NumberFormatException
            // out of the subscriber.
            SharedPreferences sharedPreferences = getSharedPreferences("bluetoothPrefs", Context.MODE_PRIVATE);
            Timber.d("Gatt service not null");

            String resultValuesString = event.getMessage().split(DELIMITER_1)[1];
            String[] stringArray = resultValuesString.split(" ");
            byte[] data = new byte[stringArray.length];
            ArrayList<Byte> expectedParams = new ArrayList<>();
            for (int index = 0; index < stringArray.length; index++) {
                data[index] = (byte) Integer.parseInt(stringArray[index], 16);
                expectedParams.add(index, data[index]);
            }
            // An 11-byte write is stored as the expected controller params, serialised as a JSON
            // list, with the attempt time, so other code can compare them with what the controller
            // reports.
            if (data.length == CONTROL_PARAMS_LENGTH) {
                sharedPreferences.edit().putLong("bluetooth_control_params_write_last_attempt_timestamp", System.currentTimeMillis()).apply();
                sharedPreferences.edit().putString("bluetooth_expected_vehicle_control_params_key", new Gson().toJson(expectedParams)).apply();
            }
            //
            settingsWritePending = true;
            bleManager.writeObdData(data);
        } else if (event.getMessage().equals("bt_event_rotate_test_image")) {
            rotateTestImage();
        } else if (event.getMessage().equals("bt_send_uber_scenario_1_image")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            // a predefined image to test image processing
            Bitmap uber_1_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.screen_uber_1_48_x_32, options);
            sendBitmapToBle(uber_1_bmp, MSG_NOTIFY_STATE);
        } else if (event.getMessage().equals("bt_send_uber_scenario_2_image")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            // a predefined image to test image processing
            Bitmap uber_2_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.screen_uber_2_48_x_32, options);
            sendBitmapToBle(uber_2_bmp, MSG_NOTIFY_STATE);
        } else if (event.getMessage().equals("bt_request_show_settings_changed_icon")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            Bitmap settingsChangedBmp = BitmapFactory.decodeResource(getResources(), R.drawable.px_settings_changed_48_x_32, options);
            // Firmware 5.0 and later takes a text packet; older firmware takes the settings icon
            // as a bitmap. Either way the image is cleared 3 s later through the timer below.
            if (isNewFirmware()) sendSettingsAppliedMessage();
            else sendBitmapToBle(settingsChangedBmp, MSG_NOTIFY_STATE);

            // Each call creates a new Timer with its own thread. The delayed clear is posted as an
            // event rather than called directly, so it runs through the same dispatcher.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new BusEvent("bt_event_clear_image"));
                }
            }, 3000);
        } else if (event.getMessage().equals("bt_event_clear_image")) {
            clearImage();
        } else if (event.getMessage().equals("bt_event_decrease_custom_image_priority")) {
            // nothing to do
        } else if (event.getMessage().equals("bt_event_request_send_find_my_vehicle_command")) {
            // Find-vehicle is a single command byte. settingsWritePending is cleared so that its
            // write success does not show the settings-applied icon.
            byte[] data = new byte[1];
            LockCommandBuilder lockCommandBuilder = new LockCommandBuilder(getApplicationContext());
            data[0] = lockCommandBuilder.buildFindVehicleCommand();
            //
            settingsWritePending = false;
            bleManager.writeObdData(data);
        } else if (event.getMessage().contains("bt_event_request_write_vehicle_params")) {
            String resultValues = event.getMessage().split(DELIMITER_1)[1];
            // An empty payload is ignored; otherwise each space-separated hex token becomes one
            // byte, as for controller params, but nothing is recorded in prefs.
            if (resultValues.isEmpty()) return;
            String[] splitValues = resultValues.split(" ");
            byte[] data = new byte[splitValues.length];
            for (int index = 0; index < splitValues.length; index++) {
                data[index] = (byte) Integer.parseInt(splitValues[index], 16);
            }
            //
            settingsWritePending = true;
            bleManager.writeObdData(data);
        } else if (event.getMessage().equals("bt_event_request_cancel_pairing")) {
            SharedPreferences sharedPreferences = getSharedPreferences("bluetoothPrefs", Context.MODE_PRIVATE);
            // The manual-disconnect flag stops both the adapter-on receiver and
            // reconnectLastDevice from reconnecting until a later connect clears it.
            sharedPreferences.edit().putBoolean("bluetooth_user_manually_disconnected_flag_key", true).apply();
            bleManager.disconnectDevice(new SuccessCallback() {
                @Override
                public void onRequestCompleted(@NonNull BluetoothDevice device) {
                }
            }, new FailCallback() {
                @Override
                public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                }
            });
            // Stopped as manual, so cancelling does not also post "device not found".
            stopBleScan(true);
        } else if (event.getMessage().equals("bt_event_request_reconnect")) {
            reconnectLastDevice();
        } else if (event.getMessage().equals("bt_event_request_disconnect")) {
            // Firmware version is cleared, so isNewFirmware reads false and the version checks in
            // checkGeoFence stay off until the next connection reads it again.
            firmwareVersion = null;
            clearLastDevice();
            // A manual disconnect, so no automatic reconnect follows it.
            getSharedPreferences("bluetoothPrefs", Context.MODE_PRIVATE).edit().putBoolean("bluetooth_user_manually_disconnected_flag_key", true).apply();
            isScanning = false;
            bleManager.disconnectDevice(new SuccessCallback() {
                @Override
                public void onRequestCompleted(@NonNull BluetoothDevice device) {
                }
            }, new FailCallback() {
                @Override
                public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                }
            });
        } else if (event.getMessage().equals("bt_event_state_connected")) {
            // Runs the per-connection setup. The scan stops as manual so that no not-found event
            // follows. The firmware version is read before anything that depends on it, the device
            // MAC and name are saved for auto-connect, the retry counter goes back to zero, and
            // the one-shot write flags are cleared so that control params and the odometer reset
            // can be sent again on the next live frame.
            connectionState = BluetoothProfile.STATE_CONNECTED;
            stopBleScan(true);
            FrameParseMode.reset();
            firmwareVersion = bleManager.getFirmwareVersion();
            updateForegroundNotification();
            resetLiveValues();
            SharedPreferences sharedPreferences = getSharedPreferences("bluetoothPrefs", Context.MODE_PRIVATE);
            refreshModelImage();
            refreshDeviceData();
            refreshBatteryRegressionData();
            refreshTripData();
            //
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) schedulePeriodicWork();
            //
            if (bleManager.getBluetoothDevice() != null) {
                // Both MAC and name are needed later: autoConnectLastDevice and
                // reconnectLastDevice return early if either is missing.
                sharedPreferences.edit().putString("bluetooth_last_connected_device_mac_key", bleManager.getBluetoothDevice().getAddress()).apply();
                sharedPreferences.edit().putString("bluetooth_last_connected_device_name_key", bleManager.getBluetoothDevice().getName()).apply();
            }
            // Resetting the retry counter gives reconnectLastDevice its full three attempts after
            // the next disconnect.
            sharedPreferences.edit().putInt("bluetooth_retry_attempt_count_key", 0).apply();
            clearLogFiles();
            resetImageState();
            clearExpectedParams();
            updateForegroundNotification();
            checkActivationRequired();
            // A successful connection clears the manual-disconnect flag, so automatic reconnects
            // work again after the next drop.
            clearManualDisconnect();
            //
            accelerationSamples = new ArrayList<>();
            checkFirmwareVersionChange();
            //
            controlParamsApplied = false;
            controlParamsInitiated = false;
            odoResetApplied = false;
            odoResetInitiated = false;
            // -1 lets the first frame of the new link be logged whatever its timestamp.
            lastLiveLogTimestamp = -1;

            dataSyncHelper.refreshControllerMetadata(getApplicationContext(), getFirmwareVersion());
        } else if (event.getMessage().equals("bt_event_state_disconnected")) {
            // A drop clears the live status and the log file references, then schedules a
            // reconnect request for 10 s later. reconnectLastDevice limits these requests through
            // the retry counter, and a manual disconnect blocks them.
            connectionState = BluetoothProfile.STATE_DISCONNECTED;
            vehicleLiveStatus = null;
            resetLiveValues();
            SharedPreferences sharedPreferences = getSharedPreferences("bluetoothPrefs", Context.MODE_PRIVATE);
            sharedPreferences.edit().putInt("bluetooth_connection_status_key", BluetoothProfile.STATE_DISCONNECTED).apply();
            sharedPreferences.edit().putBoolean("bluetooth_services_discovered_flag_key", false).apply();
            clearLogFiles();
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    EventBus.getDefault().post(new BusEvent("bt_event_request_reconnect"));
                }
            }, 10000);
            updateForegroundNotification();
        } else if (event.getMessage().equals("bt_event_state_connecting")) {
            // Only the state and the notification change; no scan or timeout is started here.
            connectionState = BluetoothProfile.STATE_CONNECTING;
            updateForegroundNotification();
        } else if (event.getMessage().equals("bt_event_request_connect_to_last_device")) {
            // Forced, so this request connects even after a manual disconnect, as long as a MAC
            // and a name are stored.
            autoConnectLastDevice(true);
        } else if (event.getMessage().contains("bt_event_device_locked")) {
            // Clearing the live status makes the control-param, odometer and geofence logic wait
            // for a fresh frame.
            vehicleLiveStatus = null;
        } else if (event.getMessage().contains("obd_event_live_data")) {
            // Order matters: handleLiveData parses the frame into vehicleLiveStatus first, so the
            // steps after it (status request, control params, high-beam check, odometer reset) act
            // on the new values. The next live frame is requested from inside this handler, so
            // frames keep coming while this event keeps arriving.
            String liveData = event.getMessage().split(DELIMITER_1)[1];
            //
            firmwareVersion = bleManager.getFirmwareVersion();
            handleLiveData(liveData);
            clearSpeedometerMessage();
            sendLiveStatusRequest();
            sendVehicleControlParams();
            checkHighBeam();
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("devicePrefs", Context.MODE_PRIVATE);
            //
            if (sharedPreferences.getBoolean("device_is_od_reset_required_key", false)) {
                Timber.d("odo reset required | call from obd event live data received");
                resetOdometer();
            } else if (!getApplicationContext().getSharedPreferences("devicePrefs", Context.MODE_PRIVATE).getBoolean("device_firmware_version_update_in_progress", false)) {
                Device device = FleetSessionCache.getInstance(getApplicationContext()).getDevice();
                if (device.getDeviceUpdateStatus() == null || device.getDeviceUpdateStatus() != DeviceUpdateStatus.UPDATE_REQUIRED) {
                    dataSyncHelper.refreshControllerMetadata(getApplicationContext(), getFirmwareVersion());
                }
            }
        } else if (event.getMessage().contains("obd_event_offline_data")) {
            String offlineData = event.getMessage().split(DELIMITER_1)[1];
            handleOfflineData(offlineData);
        } else if (event.getMessage().contains("obd_event_battery_adc_offline_data")) {
            String offlineData = event.getMessage().split(DELIMITER_1)[1];
            handleBatteryAdcOffline(offlineData);
        } else if (event.getMessage().contains("bt_send_dynamic_bitmap")) {
            String msg = event.getMessage().split(DELIMITER_1)[1];
            if (isNewFirmware()) {
                sendTextAlert(msg);
            } else {
                sendBitmapText(msg);
            }
        } else if (event.getMessage().equals("nav_event_trip_advice_data_updated")) {
            if (isNewFirmware()) sendTripAdviceText();
            else sendTripAdviceImage();
        } else if (event.getMessage().equals("bt_event_obd_char_write_success")) {
            //
            if (settingsWritePending) {
                // ON SUCCESSFUL WRITE : notify user for settings applied
                EventBus.getDefault().post(new BusEvent("bt_request_show_settings_changed_icon"));
            }
            settingsWritePending = false;
            //
            if (controlParamsApplied == false) {
                // response for the control params write request
                if (controlParamsInitiated) {
                    controlParamsApplied = true;
                    controlParamsInitiated = false;
                }
            }
            //
            // response for the odometer reset write request
            if (odoResetApplied == false) {
                if (odoResetInitiated) {
                    odoResetApplied = true;
                    odoResetInitiated = false;
                    Timber.d("odo reset odometer reset write characteristics success");
                    // Reports the reset flag as !odoResetApplied, which is false at this point
                    // because the reset has just been applied.
                    dataSyncHelper.setOdoResetFlag(getApplicationContext(), !odoResetApplied);
                }
            }
        } else if (event.getMessage().equals("bt_event_obd_char_write_fail")) {
            settingsWritePending = false;
        } else if (event.getMessage().equals("kill_switch")) {
            // When already disconnected the service stops at once. Otherwise it stops only after
            // the disconnect succeeds; on failure it keeps running.
            if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
                clearLogFiles();
                stopSelfService();
            } else {
                if (bleManager == null) return;
                bleManager.disconnectDevice(new SuccessCallback() {
                          @Override
                          public void onRequestCompleted(@NonNull BluetoothDevice device) {
                              Timber.d("disconnect_success");
                              clearLogFiles();
                              stopSelfService();
                          }
                      }, new FailCallback() {
                          @Override
                          public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                              Timber.d("disconnect_fail");
                          }
                      }

                );
            }
        } else if (event.getMessage().equals("bt_request_lock_vehicle")) {
            // Each lock request writes one command byte and then shows a status message for 3 s
            // through sendLockStatusMessage, without waiting for the write result.
            LockCommandBuilder lockCommandBuilder = new LockCommandBuilder(getApplicationContext());
            byte[] data = new byte[1];
            data[0] = lockCommandBuilder.buildVehicleLockCommand(true);
            bleManager.writeObdData(data);
            //
            sendLockStatusMessage("VEHICLE", "LOCKED", "", 3000);
        } else if (event.getMessage().equals("bt_request_unlock_vehicle")) {
            LockCommandBuilder lockCommandBuilder = new LockCommandBuilder(getApplicationContext());
            byte[] data = new byte[1];
            data[0] = lockCommandBuilder.buildVehicleLockCommand(false);
            bleManager.writeObdData(data);
            //
            sendLockStatusMessage("VEHICLE", "UNLOCK", "", 3000);
        } else if (event.getMessage().equals("bt_request_lock_handle")) {
            // Handle and seat commands are fixed single hex bytes that go through sendHexCommand.
            sendHexCommand("E1");
            //
            sendLockStatusMessage("HANDLE", "LOCKED", "", 3000);
        } else if (event.getMessage().equals("bt_request_unlock_handle")) {
            sendHexCommand("E0");
            //
            sendLockStatusMessage("HANDLE", "UNLOCK", "", 3000);
        } else if (event.getMessage().equals("bt_request_seat_unlock")) {
            sendHexCommand("C9");
            //
            sendLockStatusMessage("SEAT", "UNLOCK", "", 3000);
        } else if (event.getMessage().contains("bt_request_send_filler_bytes_obd")) {
            // The payload has two fields: a space-separated hex pattern at index 1 and a decimal
            // repeat count at index 2.
            String fillerData = event.getMessage().split(DELIMITER_1)[1];
            String times = event.getMessage().split(DELIMITER_1)[2];
            sendFillerBytesObd(fillerData, times);
        } else if (event.getMessage().contains("bt_request_send_filler_bytes_img")) {
            String fillerData = event.getMessage().split(DELIMITER_1)[1];
            String times = event.getMessage().split(DELIMITER_1)[2];
            sendFillerBytesImg(fillerData, times);
        } else if (event.getMessage().equals("bt_event_request_device_sync") || event.getMessage().equals("network_event_device_data_refreshed")) {
            // A sync or a device-data refresh re-runs the activation check and allows the control
            // params to be sent again by clearing controlParamsApplied, though a write still in
            // flight (controlParamsInitiated) still blocks it.
            checkActivationRequired();
            //
            controlParamsApplied = false;
            sendVehicleControlParams();
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("devicePrefs", Context.MODE_PRIVATE);
            //
            if (sharedPreferences.getBoolean("device_is_od_reset_required_key", false)) {
                Timber.d("odo reset required | call from bt_event_request_device_sync/netwokr_event_device_data_refreshed");
                resetOdometer();
            }
        } else if (event.getMessage().equals("bt_event_device_sync_success")) {
            Timber.d("device sync success");
            // The regression check waits 500 ms after the sync success and runs on the main
            // looper; it does nothing unless the link is still connected by then.
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkBatteryRegression();
                }
            }, 500);
        } else if (event.getMessage().equals("bt_event_request_connect_tbit")) {
            connectTbit();
        } else if (event.getMessage().equals("bt_event_request_connect_iconcox")) {
            connectIconCox();
        }
    }

    /**
     * Tears down the registrations made in onStartCommand. unregisterReceiver throws
     * IllegalArgumentException when the receiver is not registered, so failures are caught and
     * ignored.
     */
    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(bluetoothStateReceiver);
        } catch (Exception e) {
        }

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        //
        try {
            LocationServices.getFusedLocationProviderClient(this).removeLocationUpdates(locationCallback);
        } catch (Exception e) {
        }

        // The status timer would otherwise keep connecting TBIT for a service that is gone.
        cancelStatusTimer();
        // tbit
        if (TbitBle.hasInitialized()) TbitBle.destroy();
        //
        super.onDestroy();
    }

    /**
     * Posts a ConnectRunnable built with this service onto the main looper, so callers on the
     * timer thread or the event thread never run the TBIT connect directly.
     */
    final void connectTbit() {
        new Handler(Looper.getMainLooper()).post(new ConnectRunnable(this));
    }

    /**
     * Runs on the main looper and acts only when the session device is of type ICONCOX. It
     * re-initialises the IconCox configuration on each call and connects by MAC unless a link is
     * already reported.
     */
    private void connectIconCox() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Device deviceC = FleetSessionCache.getInstance(getApplicationContext()).getDevice();
                if (deviceC != null && deviceC.getDeviceType() != null && deviceC.getDeviceType() == DeviceType.ICONCOX) {
                    initIconCoxBle();
                    if (!isIconCoxConnected) {
                        connectIconCoxByMac(deviceC.getMacId());
                    }
                }
            }
        });
    }

    /**
     * Configures the shared BleConfig before any IconCox scan: the service, read and write
     * characteristic UUIDs, a scan filter on the service UUID, 10 s scan and connect timeouts,
     * endless retries 1 s apart, and a 5 s command timeout. It then registers this service as the
     * listener.
     */
    private void initIconCoxBle() {
        Timber.d("iConcox init BLE");
        int iConCoxScanTimeout = 10000;
        int ConnectTimeOutLength = 10000;
        BleConfig.getInstance()
                .setEnableLog(true)
                .setServiceUuid(UUID.fromString("0000FEE6-0000-1000-8000-00805f9b34fb"))// FEE6
                .setReadUuid(UUID.fromString("0000FEC6-0000-1000-8000-00805f9b34fb"))// FEC6
                .setWriteUuid(UUID.fromString("0000FEC5-0000-1000-8000-00805f9b34fb"))// FEC5
                .setServiceUuids(new UUID[]{UUID.fromString("0000FEE6-0000-1000-8000-00805F9B34FB")}) // scan only for this service UUID
                .setScanTimeout(iConCoxScanTimeout) // iConCox scan timeout
                .setConnectTimeOut(ConnectTimeOutLength)// iConCox connection timeout
                .setConnectRetryAllTime(true) // keep retrying failed connections
                .setConnectRetryInterval(1000)  //unit: millisecond
                .setSendCmdTimeOut(5000);  // command send timeout
        IconCoxBleManager.getInstance(this);
        IconCoxBleManager.getInstance(this).addOnBleManagerListener(this);
    }


    /**
     * Acts only when the last verification timed out or no link is recorded. It marks the link
     * down, disconnects, and if Bluetooth is enabled starts a scan and queues the connect 3 s
     * later. The macAddress argument is used only for logging; the delayed connect reads the MAC
     * from the session device.
     */
    private void connectIconCoxByMac(String macAddress) {
        if (iconCoxVerifyTimedOut || !iconCoxLinked) {
            setIconCoxLinkState(false);
            IconCoxBleManager managerTemp = IconCoxBleManager.getInstance(getApplicationContext());
            managerTemp.disconnect();
            if (managerTemp.isEnabled()) {
                startIconCoxScan();
                iconCoxHandler.removeMessages(MSG_CONNECT_TIMEOUT);
                Message connectMsg = iconCoxHandler.obtainMessage();
                connectMsg.what = MSG_CONNECT_TIMEOUT;
                iconCoxHandler.sendMessageDelayed(connectMsg, 3000);
                Timber.d("iConcox BL ==doConnectBleByMac==%s", macAddress);
            }
        }
    }

    /**
     * State changes go through iconCoxHandler with zero delay, so the flag, the PNP events and
     * isIconCoxConnected change in queue order. On a disconnect, any pending verify timeout and
     * any queued "connected" message are removed first, so a stale connected state cannot follow
     * the disconnect.
     */
    private void setIconCoxLinkState(boolean isConnect) {
        iconCoxLinked = isConnect;
        if (isConnect) {
            Message connectedMsg = iconCoxHandler.obtainMessage();
            connectedMsg.obj = isConnect;
            connectedMsg.what = MSG_SEND_DELAY_UPDATA_BL_STATUS_CONNECTED;
            iconCoxHandler.sendMessageDelayed(connectedMsg, 0);
        } else {
            iconCoxHandler.removeMessages(MSG_ADDRESS_VERIFY_TIMEOUT);
            iconCoxHandler.removeMessages(MSG_SEND_DELAY_UPDATA_BL_STATUS_CONNECTED);
            Message disconnectedMsg = iconCoxHandler.obtainMessage();
            disconnectedMsg.obj = isConnect;
            disconnectedMsg.what = MSG_SEND_DELAY_UPDATA_BL_STATUS_DISCONNECTED;
            iconCoxHandler.sendMessageDelayed(disconnectedMsg, 0);

        }
    }

    // start iConCox scanning
    private void startIconCoxScan() {
        // Runs searchDevice(false) and then searchDevice(true) on the shared manager instance, in
        // that order.
        Timber.d(" BL=== iConcox Start Scan: ===startScan ===searchDevice ");
        IconCoxBleManager deviceManager = IconCoxBleManager.getInstance(getApplicationContext());
        deviceManager.searchDevice(false);
        deviceManager.searchDevice(true);
    }

    /**
     * Builds the verification command from the session device's MAC with its bytes in reverse
     * order. For example, "AA:BB:CC:DD:EE:FF" gives "FFEEDDCCBBAA", placed between the fixed
     * prefix and suffix. A device with no MAC sends nothing.
     */
    private void sendAddressVerification() {
        Device device = FleetSessionCache.getInstance(getApplicationContext()).getDevice();
        String macAddress = device.getMacId();
        if (macAddress == null) return;
        String[] mac = macAddress.split(":");
        StringBuilder macSend = new StringBuilder();
        for (int index = 0; index < mac.length; index++) {
            macSend.append(mac[mac.length - 1 - index]);
        }

        // The command is kept in addressVerificationCommand, so sendEncryptedCommand can recognise
        // it and skip arming the command-response timeout.
        addressVerificationCommand = "23240600" + macSend.toString() + "0D0A";
        sendEncryptedCommand(addressVerificationCommand);
    }

    /**
     * Sends one hex command to the IconCox device. Commands other than the verification arm a 10 s
     * response timeout first. The hex is turned into bytes with TypeConvert, passed through
     * NativeController.encode8String, and the resulting string is sent as a hex command.
     */
    private void sendEncryptedCommand(String command) {
        if (!addressVerificationCommand.equals(command)) {
            iconCoxHandler.sendEmptyMessageDelayed(MSG_COMMAND_RESPONSE_TIMEOUT, 10 * 1000);
        }
        if (!addressVerificationCommand.equals(command)) {
            Timber.d("Bluetooth send commands, raw data:%s", command);
        } else {
            Timber.d("Bluetooth send address verification, original data:%s", command);
        }
        Timber.d("BL===Send instructions, encrypted data:%s", command);

        // command encoding
        byte[] commandBytes = TypeConvert.hexStringToBytes(command);
        String encodedCommand = NativeController.encode8String(commandBytes);

        Timber.d("BL===Send instructions after encoding, encrypted data:%s", encodedCommand);

        IconCoxBleManager deviceManager = IconCoxBleManager.getInstance(getApplicationContext());
        deviceManager.sendHexStringCmd(encodedCommand);
    }

    //
    private void checkGeoFence() {
        String geoFencingDataString = getSharedPreferences("geo_fencing_prefs", Context.MODE_PRIVATE).getString("geo_fencing_data_key", null);
        // No geofence data means no fence is assigned, so any lock left from an earlier fence is
        // released.
        if (geoFencingDataString == null){
            if (firmwareVersion != null && !firmwareVersion.isEmpty() && new Version(firmwareVersion).compareTo(new Version("1.1")) > 0)
            {
                if (connectionState == BluetoothProfile.STATE_CONNECTED){
                    if (vehicleLiveStatus != null){
                        if (vehicleLiveStatus.isVehicleLocked()){
                            // send unlock vehicle command
                            new Handler(getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    byte[] data = new LockCommandBuilder(getApplicationContext()).buildVehicleLockPacket(false);
                                    bleManager.writeObdData(data);
                                }
                            });
                        }
                        if (vehicleLiveStatus.isHandleLocked()){
                            // send unlock handle command
                            new Handler(getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    byte[] data = new LockCommandBuilder(getApplicationContext()).buildHandleLockPacket(false);
                                    bleManager.writeObdData(data);
                                }
                            }, 1000);
                        }
                        if (vehicleLiveStatus.getImageCode() == MSG_SETTINGS_CHANGED){
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inScaled = false;
                            Bitmap blank_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.blank_48_x_32, options);
                            new Handler(getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (isNewFirmware()) {
                                        sendIndicatorPacket(true,true,true,true,true);
                                    } else {
                                        sendBitmapToBle(blank_bmp, MSG_TEST_SCENE_2);
                                    }
                                }
                            }, 2000);
                        }
                    }
                }
            }
            return;
        }
        Gson gson = new Gson();
        // The JSON must match GeoFencing. A fence type other than RADIAL or POLYGON leaves
        // insideFence false, so the vehicle is treated as outside.
        GeoFencing geofence = gson.fromJson(geoFencingDataString, GeoFencing.class);
        boolean insideFence = false;
        // currentLocation is non-null here when the call comes from locationCallback, which sets
        // it just before calling.
        LatLng currentLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
        if (geofence.getGeoFenceType() == FenceType.RADIAL) {
            insideFence = GeoFenceUtil.isInsideCircle(currentLatLng,
                    geofence.getCircleGeoFenceCentre(),
                    geofence.getCircleRadius());
            Timber.d("Geo fence : Circle " + String.valueOf(insideFence));
        } else if (geofence.getGeoFenceType() == FenceType.POLYGON) {
            insideFence = GeoFenceUtil.isInsidePolygon(currentLatLng, geofence.getPolygonVerticesList());
            Timber.d("Geo fence : Polygon " + String.valueOf(insideFence));
        }
        // lock vehicle if not locked
        if (firmwareVersion != null && !firmwareVersion.isEmpty() && new Version(firmwareVersion).compareTo(new Version("1.1")) > 0)
        {
            if (connectionState == BluetoothProfile.STATE_CONNECTED){
                if (vehicleLiveStatus != null){
                    // The vehicle lock is sent whenever the vehicle is unlocked and a fence
                    // exists, whether the position is inside or outside the fence.
                    if (!vehicleLiveStatus.isVehicleLocked()){
                        // send lock vehicle command
                        new Handler(getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                byte[] data = new LockCommandBuilder(getApplicationContext()).buildVehicleLockPacket(true);
                                bleManager.writeObdData(data);
                            }
                        });
                    }
                }
            }
        }
        // lock / unlock handle depending on fence
        if (firmwareVersion != null && !firmwareVersion.isEmpty() && new Version(firmwareVersion).compareTo(new Version("1.1")) > 0)
        {
            if (connectionState == BluetoothProfile.STATE_CONNECTED){
                if (vehicleLiveStatus != null){
                    boolean handleLocked = vehicleLiveStatus.isHandleLocked();
                    // The handle is locked only when outside an unlocked state and unlocked only
                    // when inside a locked state; a state that already matches is left alone, so
                    // repeated fixes send nothing new. Each write waits 1 s so that it follows the
                    // vehicle lock.
                    if (!insideFence && !handleLocked) {
                        // call send lock
                        new Handler(getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                byte[] data = new LockCommandBuilder(getApplicationContext()).buildHandleLockPacket(true);
                                bleManager.writeObdData(data);
                            }
                        }, 1000);
                    } else if (insideFence && handleLocked){
                        // call send unlock
                        new Handler(getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                byte[] data = new LockCommandBuilder(getApplicationContext()).buildHandleLockPacket(false);
                                bleManager.writeObdData(data);
                            }
                        }, 1000);
                    }

                    // send warnings
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inScaled = false;
                    // -1 means no image. Outside the fence the icon depends on auto-lock: gps_lock
                    // when enabled, gps_warning when not. Inside the fence a blank image is chosen
                    // only while the settings-changed image is shown, which clears it.
                    int warning_icon_id = -1;
                    if (!insideFence){
                        if (vehicleLiveStatus.isAutoLockEnabled()){
                            warning_icon_id = R.drawable.gps_lock;
                        } else if (!vehicleLiveStatus.isAutoLockEnabled()){
                            warning_icon_id = R.drawable.gps_warning;
                        }
                    } else if (vehicleLiveStatus.getImageCode() == MSG_SETTINGS_CHANGED) {
                        warning_icon_id = R.drawable.blank_48_x_32;
                    }
                    if (warning_icon_id != -1){
                        // send warning
                        int finalWarning_icon_id = warning_icon_id;
                        // The instance initializer decodes the bitmap when the Runnable is built,
                        // on the location thread; run only sends it later on the main looper.
                        new Handler(getMainLooper()).post(new Runnable() {
                            private Bitmap bitmap;
                            {
                                bitmap = BitmapFactory.decodeResource(getResources(), finalWarning_icon_id, options);
                            }
                            @Override
                            public void run() {
                                if (finalWarning_icon_id == R.drawable.blank_48_x_32){
                                    // blank image clears the warning
                                    if (isNewFirmware()) {
                                        sendIndicatorPacket(true,true,true,true,true);
                                    } else {
                                        sendBitmapToBle(bitmap, MSG_TEST_SCENE_2);
                                    }
                                } else {
                                    if (isNewFirmware()) {
                                        sendGeoFenceWarning(finalWarning_icon_id);
                                    } else {
                                        sendBitmapToBle(bitmap, MSG_SETTINGS_CHANGED);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    private void sendTextAlert(String text) {
        sendTextPacket(MSG_TYPE_TEXT_INFO_NORMAL, true, 2, text);
    }

    /**
     * Both warning icons show the same out-of-bounds text. Only the packet type differs: a
     * middle-line info for auto-lock, an alert for a warning. Any other id sends nothing.
     */
    private void sendGeoFenceWarning(int warningIconId) {
        if (warningIconId == R.drawable.gps_lock) {
            sendTextPacket(MSG_TYPE_TEXT_INFO_MIDDLE, true, 2, getString(R.string.obd_error_vehicle_outside_bounds));
        } else if (warningIconId == R.drawable.gps_warning) {
            sendTextPacket(MSG_TYPE_ALERT_INFO, true, 2, getString(R.string.obd_error_vehicle_outside_bounds));
        }
    }

    private void sendSettingsAppliedMessage() {
        sendTextPacket(MSG_TYPE_TEXT_INFO_BOTTOM, true, 2, getString(R.string.settings_applied));
    }

    private void sendVehicleLockedMessage() {
        sendTextPacket(MSG_TYPE_VEHICLE_LOCKED, true, 2, getString(R.string.vehicle_locked_msg));}
    private void sendVehicleUnlockedMessage() {
        sendTextPacket(MSG_TYPE_VEHICLE_UNLOCKED, true, 2, getString(R.string.vehicle_unlocked_msg));}
    private void sendHandleLockedMessage() {
        sendTextPacket(MSG_TYPE_HANDLE_LOCKED, true, 2, getString(R.string.handle_locked));}
    private void sendHandleUnlockedMessage() {
        sendTextPacket(MSG_TYPE_HANDLE_UNLOCKED, true, 2, getString(R.string.handle_unlocked));}
    private void sendSeatUnlockedMessage() {
        sendTextPacket(MSG_TYPE_SEAT_UNLOCKED, true, 2, getString(R.string.seat_unlocked));
    }

    private void sendTextPacket(byte type, boolean popUp, int lineNumber, String message) {
        int popUpFlagBitPosition = 4;

        byte[] packet = new byte[((message.getBytes(Charset.forName("UTF-16LE")).length) + 3)];
        byte[] msg = message.getBytes(Charset.forName("UTF-16LE"));
        byte bmFlags = (byte) 0x00;
        if (popUp) bmFlags |= (1 << popUpFlagBitPosition);
        if (lineNumber == 1) bmFlags |= (1);
        if (lineNumber == 2) bmFlags |= (1 << 1);
        if (lineNumber == 3) bmFlags |= (1 << 2);
        if (lineNumber == 4) bmFlags |= (1 << 3);
        packet[0] = type;
        packet[1] = bmFlags;
        packet[2] = (byte) msg.length;
        System.arraycopy(msg, 0, packet, 3, msg.length);
        bleManager.writeImageData(packet);
    }

    /**
     * Sends a three-byte A1 packet whose flag bits are left indicator (0), right indicator (1),
     * headlight (2), pop-up (3) and engine lock (4). It returns without sending unless at least
     * one of engine lock or the indicators is set. Every call in this class passes all true, which
     * gives flags 0x1F and is used to clear the display on new firmware.
     */
    private void sendIndicatorPacket(boolean engineLock, boolean leftIndicator, boolean rightIndicator, boolean headlight, boolean popUp) {
        if (!engineLock && !leftIndicator && !rightIndicator) return;

        byte bmFlags = (byte) 0x00;
        if (leftIndicator) bmFlags |= (1 << 0);
        if (rightIndicator) bmFlags |= (1 << 1);
        if (headlight) bmFlags |= (1 << 2);
        if (popUp) bmFlags |= (1 << 3);
        if (engineLock) bmFlags |= (1 << 4);
        //
        byte[] packet = new byte[((3))];
        packet[0] = (byte) 0xA1;
        packet[1] = bmFlags;
        packet[2] = 0;
        bleManager.writeImageData(packet);
    }

    /**
     * Requests high-accuracy updates at the static intervals. It returns silently when neither
     * fine nor coarse location is granted, and is not retried later. Looper.myLooper() is the
     * calling thread's looper, the main looper when called from onStartCommand.
     */
    private void startLocationUpdates() {
        //
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(locationUpdateInterval);
        locationRequest.setFastestInterval(fastestLocationUpdateInterval);
        //
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        FusedLocationProviderClient locationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        locationProviderClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
    }

    /**
     * Clears only the trip-image state: the last turn distance and the cached trip bitmap.
     */
    private void resetLiveValues() {
        lastTurnDistance = -1;
        lastTripBitmap = null;
    }

    /**
     * Starts a fixed-rate task after 100 ms, then every second, on the Timer thread. Each tick
     * stamps the service as alive, clears a scene-1 image once nav notifications have been quiet
     * for over 2.5 s and navigation is inactive, checks the crash alert, retries TBIT and checks
     * the call state.
     */
    private void startStatusTimer() {
        if (this.statusTimer == null) {
            this.statusTimer = new Timer();
        }
        this.statusTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                getSharedPreferences("bluetoothPrefs", Context.MODE_PRIVATE).edit().putLong("bluetooth_service_last_active_time_stamp", System.currentTimeMillis()).apply();
                long lastGoogleNotificationTimestamp = getSharedPreferences("navPrefs", Context.MODE_PRIVATE).getLong("last_google_notification_timestamp", 0);
                boolean isGoogleNavActive = getSharedPreferences("navPrefs", Context.MODE_PRIVATE).getBoolean("is_google_nav_active_key", false);
                if (Math.abs(System.currentTimeMillis() - lastGoogleNotificationTimestamp) > 2500 && !isGoogleNavActive) {
                    if (vehicleLiveStatus != null) {
                        if (vehicleLiveStatus.getImageCode() == MSG_TEST_SCENE_1) {
                            // clear scene 1
                            EventBus.getDefault().post(new BusEvent("bt_event_clear_image"));
                        }
                    }
                }
                //
                checkCrashAlert();
                // Fires on ticks that fall in a wall-clock second divisible by 10, so roughly
                // every ten seconds; clock drift can skip or repeat one.
                if (System.currentTimeMillis() / 1000 % 10 == 0) {
                    connectTbit();
                }
                //
                checkPhoneCallState();
            }
        }, 100, 1000);
    }

    /**
     * cancel stops future runs and purge drops cancelled tasks. The field keeps the cancelled
     * Timer, and a cancelled Timer cannot take new tasks.
     */
    private void cancelStatusTimer() {
        if (this.statusTimer == null) {
            return;
        }
        this.statusTimer.cancel();
        this.statusTimer.purge();
    }

    /**
     * Stops the timer before leaving the foreground so that no tick runs for a service that is
     * shutting down.
     */
    private void stopSelfService() {
        cancelStatusTimer();
        stopForeground(true);
        stopSelf();
    }

    private void checkPhoneCallState() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (vehicleLiveStatus == null) return;
        // The image code is cast to byte so it can be compared with the signed byte constant: 162
        // cast to byte is -94, which equals (byte) 0xA2.
        byte statusCode = (byte) vehicleLiveStatus.getImageCode();
        // The code sendBitmapText sends with its image. That image is cleared as soon as the phone
        // is no longer ringing.
        if (statusCode == MSG_TYPE_TEXT_INFO_NORMAL && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_RINGING) {
            EventBus.getDefault().post(new BusEvent("bt_event_clear_image"));
        }
    }

    /**
     * Returns null when the package has no launch intent, and onStartCommand and
     * updateForegroundNotification rely on that null. Both PendingIntents take the current time as
     * request code, so each rebuild creates distinct intents. The Stop action sends a broadcast to
     * StopSignalReceiver.
     */
    private Notification buildNotification() {
        //
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }
        //
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launchIntent == null) return null;
        // setPackage(null) removes the package restriction from the launch intent; the flags bring
        // an existing task to the front or start a new one.
        launchIntent.setPackage(null).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) System.currentTimeMillis(), launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Intent stopIntent = new Intent(getApplicationContext(), StopSignalReceiver.class);
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), (int) System.currentTimeMillis(), stopIntent, 0);
        //
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID).setContentTitle(getString(R.string.valdevio_running)).setSmallIcon(R.drawable.ic_notification).setChannelId(CHANNEL_ID).setContentText(getConnectionStatusText()).setPriority(NotificationCompat.PRIORITY_MAX).setStyle(new NotificationCompat.BigTextStyle()).setContentIntent(pendingIntent).addAction(R.drawable.ic_notification, getString(R.string.stop), stopPendingIntent).setColor(ContextCompat.getColor(getApplicationContext(), R.color.color_notification_accent_color)).build();
    }

    /**
     * Rebuilds the whole notification with the current status text and posts it under id 1,
     * replacing the foreground one.
     */
    final void updateForegroundNotification() {
        Timber.d("Device connection status : ");
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null) return;
        Notification notification = buildNotification();
        if (notification == null) return;
        notificationManager.notify(1, notification);
    }

    /**
     * PNP vehicles show no status text. Otherwise the static connectionState maps to a label, and
     * disconnected is the fallback, including before bleManager exists.
     */
    private String getConnectionStatusText() {
        Vehicle vehicle = FleetSessionCache.getInstance(getApplicationContext()).getVehicle();
        if (vehicle != null) {
            if (vehicle.getModel() != null) {
                if (vehicle.getModel().getProtocol() != null && vehicle.getModel().getProtocol().equals(ModelProtocol.PNP)) {
                    return "";
                }
            }
        }
        String defaultStatus = getString(R.string.disconnected);
        if (bleManager == null) return defaultStatus;
        switch (connectionState) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return getString(R.string.disconnected);
            case BluetoothProfile.STATE_CONNECTED:
                return getString(R.string.connected);
            case BluetoothProfile.STATE_CONNECTING:
                return getString(R.string.connecting);
            default:
                return defaultStatus;
        }
    }

    /**
     * A channel must exist on O and later before notifications can post to CHANNEL_ID; creating it
     * again with the same id only updates its name and description.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        String channelName = getString(R.string.channel_name);
        String channelDescription = getString(R.string.channel_description);
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(channelDescription);
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Each start replaces the manager and the scanner; anything held by an earlier manager is not
     * carried over.
     */
    private void initBleManager() {
        bleManager = new VehicleBleManager(this);
        bleScanner = BluetoothLeScannerCompat.getScanner();
    }

    /**
     * Seven test screens keyed 0 to 6. rotateTestImage picks an entry with the counter modulo the
     * map size, so the keys must stay contiguous from 0.
     */
    private void initScreenImageMap() {
        if (testImageMap == null) {
            testImageMap = new HashMap<>();
            testImageMap.put(0, R.drawable.screen_1_48_x_32);
            testImageMap.put(1, R.drawable.screen_2_48_x_32);
            testImageMap.put(2, R.drawable.screen_3_48_x_32);
            testImageMap.put(3, R.drawable.screen_4_48_x_32);
            testImageMap.put(4, R.drawable.screen_5_48_x_32);
            testImageMap.put(5, R.drawable.screen_6_48_x_32);
            testImageMap.put(6, R.drawable.screen_7_48_x_32);
        }
    }

    /**
     * Glyph resources for drawTextOnBitmap: uppercase letters, digits, space, '+', ':', '.', and
     * lowercase 'k' and 'm'. Characters outside the map are skipped when drawing. Each call
     * re-puts the same entries, which leaves the map unchanged.
     */
    private void initLargeFontMap() {
        if (largeFontMap == null) largeFontMap = new HashMap<>();
        largeFontMap.put('A', R.drawable.letter_cap_a);
        largeFontMap.put('B', R.drawable.letter_cap_b);
        largeFontMap.put('C', R.drawable.letter_cap_c);
        largeFontMap.put('D', R.drawable.letter_cap_d);
        largeFontMap.put('E', R.drawable.letter_cap_e);
        largeFontMap.put('F', R.drawable.letter_cap_f);
        largeFontMap.put('G', R.drawable.letter_cap_g);
        largeFontMap.put('H', R.drawable.letter_cap_h);
        largeFontMap.put('I', R.drawable.letter_cap_i);
        largeFontMap.put('J', R.drawable.letter_cap_j);
        largeFontMap.put('K', R.drawable.letter_cap_k);
        largeFontMap.put('L', R.drawable.letter_cap_l);
        largeFontMap.put('M', R.drawable.letter_cap_m);
        largeFontMap.put('N', R.drawable.letter_cap_n);
        largeFontMap.put('O', R.drawable.letter_cap_o);
        largeFontMap.put('P', R.drawable.letter_cap_p);
        largeFontMap.put('Q', R.drawable.letter_cap_q);
        largeFontMap.put('R', R.drawable.letter_cap_r);
        largeFontMap.put('S', R.drawable.letter_cap_s);
        largeFontMap.put('T', R.drawable.letter_cap_t);
        largeFontMap.put('U', R.drawable.letter_cap_u);
        largeFontMap.put('V', R.drawable.letter_cap_v);
        largeFontMap.put('W', R.drawable.letter_cap_w);
        largeFontMap.put('X', R.drawable.letter_cap_x);
        largeFontMap.put('Y', R.drawable.letter_cap_y);
        largeFontMap.put('Z', R.drawable.letter_cap_z);
        largeFontMap.put(' ', R.drawable.letter_space);
        largeFontMap.put('+', R.drawable.letter_plus_sign);
        largeFontMap.put(':', R.drawable.letter_colon);
        largeFontMap.put('k', R.drawable.small_k);
        largeFontMap.put('m', R.drawable.small_m);
        largeFontMap.put('.', R.drawable.num_decimal);
        largeFontMap.put('0', R.drawable.num_0);
        largeFontMap.put('1', R.drawable.num_1);
        largeFontMap.put('2', R.drawable.num_2);
        largeFontMap.put('3', R.drawable.num_3);
        largeFontMap.put('4', R.drawable.num_4);
        largeFontMap.put('5', R.drawable.num_5);
        largeFontMap.put('6', R.drawable.num_6);
        largeFontMap.put('7', R.drawable.num_7);
        largeFontMap.put('8', R.drawable.num_8);
        largeFontMap.put('9', R.drawable.num_9);
    }
    /**
     * Same keys as the large map, but digits and '.' use the compact glyphs. sendBitmapText and
     * drawTripEtaImage measure and draw with this map.
     */
    private void initCompactFontMap() {
        if (compactFontMap == null) compactFontMap = new HashMap<>();
        compactFontMap.put('A', R.drawable.letter_cap_a);
        compactFontMap.put('B', R.drawable.letter_cap_b);
        compactFontMap.put('C', R.drawable.letter_cap_c);
        compactFontMap.put('D', R.drawable.letter_cap_d);
        compactFontMap.put('E', R.drawable.letter_cap_e);
        compactFontMap.put('F', R.drawable.letter_cap_f);
        compactFontMap.put('G', R.drawable.letter_cap_g);
        compactFontMap.put('H', R.drawable.letter_cap_h);
        compactFontMap.put('I', R.drawable.letter_cap_i);
        compactFontMap.put('J', R.drawable.letter_cap_j);
        compactFontMap.put('K', R.drawable.letter_cap_k);
        compactFontMap.put('L', R.drawable.letter_cap_l);
        compactFontMap.put('M', R.drawable.letter_cap_m);
        compactFontMap.put('N', R.drawable.letter_cap_n);
        compactFontMap.put('O', R.drawable.letter_cap_o);
        compactFontMap.put('P', R.drawable.letter_cap_p);
        compactFontMap.put('Q', R.drawable.letter_cap_q);
        compactFontMap.put('R', R.drawable.letter_cap_r);
        compactFontMap.put('S', R.drawable.letter_cap_s);
        compactFontMap.put('T', R.drawable.letter_cap_t);
        compactFontMap.put('U', R.drawable.letter_cap_u);
        compactFontMap.put('V', R.drawable.letter_cap_v);
        compactFontMap.put('W', R.drawable.letter_cap_w);
        compactFontMap.put('X', R.drawable.letter_cap_x);
        compactFontMap.put('Y', R.drawable.letter_cap_y);
        compactFontMap.put('Z', R.drawable.letter_cap_z);
        compactFontMap.put(' ', R.drawable.letter_space);
        compactFontMap.put('+', R.drawable.letter_plus_sign);
        compactFontMap.put(':', R.drawable.letter_colon);
        compactFontMap.put('k', R.drawable.small_k);
        compactFontMap.put('m', R.drawable.small_m);
        compactFontMap.put('.', R.drawable.num_decimal_cmp);
        compactFontMap.put('0', R.drawable.num_0_cmp);
        compactFontMap.put('1', R.drawable.num_1_cmp);
        compactFontMap.put('2', R.drawable.num_2_cmp);
        compactFontMap.put('3', R.drawable.num_3_cmp);
        compactFontMap.put('4', R.drawable.num_4_cmp);
        compactFontMap.put('5', R.drawable.num_5_cmp);
        compactFontMap.put('6', R.drawable.num_6_cmp);
        compactFontMap.put('7', R.drawable.num_7_cmp);
        compactFontMap.put('8', R.drawable.num_8_cmp);
        compactFontMap.put('9', R.drawable.num_9_cmp);
    }

    /**
     * Clears the stored expected control params, so nothing from an earlier write is treated as
     * still pending.
     */
    private void clearExpectedParams() {
        getSharedPreferences("bluetoothPrefs", Context.MODE_PRIVATE).edit().putString("bluetooth_expected_vehicle_control_params_key", null).apply();
    }

    /**
     * Acts only while bleManager reports disconnected. It always copies the stored MAC and name
     * into the static fields, but connects only when forced or when the user did not disconnect by
     * hand, and only when both MAC and name are stored.
     */
    private void autoConnectLastDevice(boolean forceConnect) {
        if (bleManager.getConnectionState() == BluetoothProfile.STATE_DISCONNECTED) {
            SharedPreferences sharedPreferences = getSharedPreferences("bluetoothPrefs", Context.MODE_PRIVATE);
            String mac = sharedPreferences.getString("bluetooth_last_connected_device_mac_key", null);
            String name = sharedPreferences.getString("bluetooth_last_connected_device_name_key", null);
            lastDeviceName = name;
            lastDeviceMac = mac;
            boolean userManuallyDisconnected = getSharedPreferences("bluetoothPrefs", Context.MODE_PRIVATE).getBoolean("bluetooth_user_manually_disconnected_flag_key", false);
            if (forceConnect || !userManuallyDisconnected) {
                if (mac == null || name == null) return;
                connectToDevice(mac);
            }
        }
    }

    /**
     * Needs the adapter on and a MAC. The session device's status sets the key the scan will
     * accept: none for INITIALIZED, the stored key for ACTIVATED or RESET. Any other status posts
     * device-not-found, and a missing device does nothing. The connection itself starts from a
     * scan rather than a direct connect.
     */
    private void connectToDevice(String mac) {
        if (BluetoothAdapter.getDefaultAdapter() == null || BluetoothAdapter.getDefaultAdapter().getState() != BluetoothAdapter.STATE_ON || mac == null) {
            return;
        }
        Device device = FleetSessionCache.getInstance(getApplicationContext()).getDevice();
        if (device != null) {
            if (device.getStatus() == DeviceStatus.INITIALIZED) {
                expectedDeviceKey = null;
            } else if (device.getStatus() == DeviceStatus.ACTIVATED || device.getStatus() == DeviceStatus.RESET) {
                expectedDeviceKey = device.getKey();
            } else {
                EventBus.getDefault().post(new BusEvent("bt_event_device_not_found"));
                return;
            }
            lastDeviceMac = mac;
            startBleScan();
        }
    }

    /**
     * synchronized because it is reached from several threads, so the check and update of
     * isScanning happen together. Without coarse location granted it returns silently.
     */
    private synchronized void startBleScan() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (isScanning) return;
        isDeviceFound = false;
        isScanning = true;
        bleScanner.startScan(scanCallback);
        EventBus.getDefault().post(new BusEvent("bt_event_scan_started"));
        // Scans stop after 30 s. If nothing was found by then, stopBleScan posts "device not
        // found".
        // A timeout left from an earlier scan is dropped, so it can't cut this scan short.
        scanTimeoutHandler.removeCallbacksAndMessages(null);
        scanTimeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isScanning) {
                    stopBleScan(false);
                }

            }
        }, 30000);
    }

    /**
     * A manual stop, such as on connect or cancel, never reports not-found; a timeout stop reports
     * it only if no device was found.
     */
    private void stopBleScan(boolean isManuallyStopped) {
        bleScanner.stopScan(scanCallback);
        isScanning = false;
        if (!isDeviceFound && !isManuallyStopped) {
            EventBus.getDefault().post(new BusEvent("bt_event_device_not_found"));
        }

    }

    /**
     * Clears only the in-memory static copies; the MAC and name saved in bluetoothPrefs stay for
     * auto-connect.
     */
    public static void clearLastDevice() {
        lastDeviceMac = null;
        lastDeviceName = null;
    }

    /**
     * Scans the running services from ActivityManager for one whose class name matches, returning
     * false when the system service is unavailable.
     */
    boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // work manager
    private void schedulePeriodicWork() {
        PeriodicWorkRequest vehicleLastKnowLocationWorkRequest = new PeriodicWorkRequest.Builder(
                VehicleLastKnownLocationWorker.class,
                1,
                TimeUnit.MINUTES
        ).build();
        WorkManager.getInstance(getApplicationContext()).enqueue(
                vehicleLastKnowLocationWorkRequest);
    }

    // toggling the high beam 2, 4 or 6 times sends a media key
    private void checkHighBeam() {
        // Runs on each live frame. A toggle is recorded only when the headlight state differs from
        // the last frame, and each toggle restarts the 750 ms countdown so that a burst is judged
        // only after it ends.
        if (vehicleLiveStatus == null) return;
        if (highBeamToggleTimes == null) highBeamToggleTimes = new ArrayList<>();
        //
        if (lastHighBeamState != vehicleLiveStatus.isHeadlightOn()) {
            Timber.d("media : change in high beam detected");
            highBeamToggleTimes.add(System.currentTimeMillis());
            mediaKeyHandler.removeMessages(MSG_MEDIA_KEY);
            mediaKeyHandler.sendEmptyMessageDelayed(MSG_MEDIA_KEY, MEDIA_KEY_DELAY_MS);
        }
        lastHighBeamState = vehicleLiveStatus.isHeadlightOn();
    }

    /**
     * Looks for the OTA image in the app's external "ota" folder, external.bin for the external
     * target and internal.bin otherwise. A missing file does nothing and sends no event.
     */
    private void sendOtaFile(boolean isExternal) {
        File file = new File(getExternalFilesDir("ota"), "internal.bin");
        if (isExternal) file = new File(getExternalFilesDir("ota"), "external.bin");
        if (file.exists()) {
            bleManager.startOta(file.getAbsolutePath(), isExternal);
        }
    }

    /**
     * True only when a firmware version is known and is at least 5.0 per Version.compareTo. A null
     * or empty version counts as old firmware, so display output falls back to bitmaps, which
     * sendBitmapToBle also skips without a version.
     */
    private boolean isNewFirmware() {
        if (getFirmwareVersion() != null && !getFirmwareVersion().isEmpty() && new Version(getFirmwareVersion()).compareTo(new Version("5.0")) < 0)
            return false;
        if (getFirmwareVersion() != null && !getFirmwareVersion().isEmpty() && new Version(getFirmwareVersion()).compareTo(new Version("5.0")) >= 0)
            return true;
        return false;
    }

    /**
     * Needs a connected link and controller firmware above 1.0. The stored regression data is sent
     * only when its version differs from the controller's, so repeated syncs do not resend it;
     * with no stored data nothing happens.
     */
    private void checkBatteryRegression() {
        if (bleManager == null) return;
        if (connectionState != BluetoothProfile.STATE_CONNECTED) return;
        //
        Version version = new Version(bleManager.getFirmwareVersion());
        if (version.compareTo(new Version("1.0")) > 0) {
            //
            String regressionDataString = getSharedPreferences("batteryPrefs", Context.MODE_PRIVATE).getString("battery_regression_data_key", null);
            if (regressionDataString == null) return;
            Gson gson = new Gson();
            BatteryRegressionData regressionData = gson.fromJson(regressionDataString, BatteryRegressionData.class);
            if (regressionData.getVersion() != bleManager.getBatteryRegressionVersion()) bleManager.sendBatteryRegressionData();
        }
    }

    /**
     * When the connected firmware differs from the version saved with the trip-advice data, the
     * saved trip advice is cleared and the OTA status is reported with the new version. Nothing
     * happens until a version has been saved.
     */
    private void checkFirmwareVersionChange() {
        if (connectionState != BluetoothProfile.STATE_CONNECTED) return;
        TripAdviceStore tripAdviceStore = TripAdviceStore.getInstance(getApplicationContext());
        if (tripAdviceStore == null) return;
        String storedFirmwareVersion = tripAdviceStore.getStoredFirmwareVersion();
        if (storedFirmwareVersion == null) return;
        if (bleManager.getFirmwareVersion() != null && !bleManager.getFirmwareVersion().equals(storedFirmwareVersion)) {
            //
            tripAdviceStore.clear();
            dataSyncHelper.markOtaStatus(getApplicationContext(), bleManager.getFirmwareVersion());
        }
    }

    /**
     * Asks the controller for the next live frame with one command byte; it is called after each
     * live frame, which keeps the frames coming.
     */
    private void sendLiveStatusRequest() {
        LockCommandBuilder lockCommandBuilder = new LockCommandBuilder(getApplicationContext());
        byte[] data = new byte[1];
        data[0] = lockCommandBuilder.buildLiveDataRequest();
        bleManager.writeObdData(data);
    }

    private void refreshModelImage() {
        Device device = FleetSessionCache.getInstance(getApplicationContext()).getDevice();
        if (device != null) {
            // Assumes a session device always has a vehicle with a model.
            dataSyncHelper.refreshModelImage(getApplicationContext(), device.getVehicle().getModel().getId());
        }
    }

    private void refreshDeviceData() {
        Device device = FleetSessionCache.getInstance(getApplicationContext()).getDevice();
        if (device != null) {
            dataSyncHelper.fetchDeviceInfo(getApplicationContext());
        }
    }

    /**
     * The battery regression fetch needs a vehicle with a non-empty VIN.
     */
    private void refreshBatteryRegressionData() {
        Vehicle vehicle = FleetSessionCache.getInstance(getApplicationContext()).getVehicle();
        if (vehicle == null) return;
        if (vehicle.getVin() == null || vehicle.getVin().isEmpty()) return;
        dataSyncHelper.fetchBatteryRegression(getApplicationContext());
    }

    private void refreshTripData() {
        Vehicle vehicle = FleetSessionCache.getInstance(getApplicationContext()).getVehicle();
        if(vehicle != null) {
            if (vehicle.getVin() != null) {
                dataSyncHelper.fetchTripData(getApplicationContext(), vehicle.getVin(), null);
            }
        }
    }

    /**
     * Reads the controller's device key, then picks one step from the session device's status: an
     * ACTIVATED device that needs a PIN reset posts the change-PIN event with its VIN and vehicle
     * id, INITIALIZED or RESET starts activation, and any other status starts a device sync.
     */
    private void checkActivationRequired() {
        Device device = FleetSessionCache.getInstance(getApplicationContext()).getDevice();
        if (device == null) return;
        //
        deviceKey = bleManager.getDeviceKey();
        //
        if (device.getStatus() == DeviceStatus.ACTIVATED && device.isPinResetRequired()) {
            EventBus.getDefault().post(new BusEvent("bt_event_change_pin_required" + DELIMITER_1 + device.getVehicle().getVin() + DELIMITER_1 + device.getVehicle().getVehicleId()));
        } else if (device.getStatus() == DeviceStatus.INITIALIZED || device.getStatus() == DeviceStatus.RESET) {
            EventBus.getDefault().post(new BusEvent("bt_event_device_start_activation_procedure"));
        } else {
            bleManager.startDeviceSync();
        }
    }

    // devices specific params
    private void sendVehicleControlParams() {
        // Sends the model's limits once per cycle, only while the vehicle is stopped, and only
        // when device, vehicle and a complete model are known. The builder starts from the live
        // status, and the setters overwrite the limits.
        if (vehicleLiveStatus == null || controlParamsApplied || controlParamsInitiated) return;
        if (vehicleLiveStatus.getSpeed() > 0) return;
        Device device = FleetSessionCache.getInstance(getApplicationContext()).getDevice();
        if (device == null) return;
        Model model = device.getVehicle().getModel();
        if (model == null || model.getId() == null || model.getName() == null || model.getProtocol() == null) return;
        Vehicle vehicle = FleetSessionCache.getInstance(getApplicationContext()).getVehicle();
        if (vehicle == null) return;
        //
        VehicleParamsCommandBuilder vehicleParamsCommandBuilder = new VehicleParamsCommandBuilder(vehicleLiveStatus, getApplicationContext());
        //
        String fwVersion = getFirmwareVersion();
        // On firmware above 1.1 a child speed lock overrides the model limit; -1 means no child
        // lock is set.
        if (new Version(fwVersion).compareTo(new Version("1.1")) > 0 && vehicle.getChildSpeedLock() != -1) {
            vehicleParamsCommandBuilder.setSpeedLimit(vehicle.getChildSpeedLock());
        } else {
            vehicleParamsCommandBuilder.setSpeedLimit(model.getSpeedLimit());
        }
        vehicleParamsCommandBuilder.setCurrentLimit(model.getCurrentLimit());
        vehicleParamsCommandBuilder.setUnderVoltageLimit(model.getUnderVoltageLimit());
        vehicleParamsCommandBuilder.setOverVoltageLimit(model.getOverVoltageLimit());
        vehicleParamsCommandBuilder.setZeroThrottleRegenLimit(model.getZeroThrottleRegenLimit());
        vehicleParamsCommandBuilder.setBrakeRegenLimit(model.getBrakeRegenLimit());
        vehicleParamsCommandBuilder.setPickupControlLimit(model.getPickupLimit());
        vehicleParamsCommandBuilder.setEabsEnabled(model.getEAbs());
        vehicleParamsCommandBuilder.setRegenBrakingEnabled(model.isRegenBraking());
        vehicleParamsCommandBuilder.setHillAssistEnabled(model.isHillAssist());
        vehicleParamsCommandBuilder.setParkingEnabled(model.isParking());
        byte[] data = vehicleParamsCommandBuilder.build();
        // Set before the write, so a second live frame that arrives before the write succeeds does
        // not send it again.
        controlParamsInitiated = true;
        bleManager.writeObdData(data);
    }

    /**
     * Only while stopped, and once per cycle. The trip id from the live status is passed as the
     * odometer value, cast to int.
     */
    private void resetOdometer() {
        if (vehicleLiveStatus == null || vehicleLiveStatus.getSpeed() > 0) {
            Timber.d("odo reset required | vehicle live parameters null");
            return;
        }
        if (odoResetApplied || odoResetInitiated) {
            Timber.d("odo reset required | odo reset applied or initiated true, hence return");
            return;
        }
        Timber.d("odo reset initiated");
        int reqOdo = (int) vehicleLiveStatus.getTripId();
        odoResetInitiated = true;
        odoResetApplied = false;
        bleManager.resetOdometer(reqOdo);
    }

    /**
     * Repeats the hex pattern the given number of times. For example, "AA BB" with "3" writes AA
     * BB AA BB AA BB, 6 bytes. Index modulo the pattern length walks through the pattern again on
     * each repeat.
     */
    private void sendFillerBytesObd(String writeData, String times) {
        if (writeData.isEmpty() || times.isEmpty()) return;
        String[] splitValues = writeData.split(" ");
        int repeatCount = Integer.parseInt(times);
        byte[] data = new byte[splitValues.length * repeatCount];
        for (int index = 0; index < data.length; index++) {
            int valFromIndex = Integer.parseInt(splitValues[index % splitValues.length], 16);
            data[index] = (byte) valFromIndex;
        }
        bleManager.writeObdData(data);
    }

    /**
     * Same expansion as sendFillerBytesObd, written to the image characteristic instead.
     */
    private void sendFillerBytesImg(String writeData, String times) {
        if (writeData.isEmpty() || times.isEmpty()) return;
        String[] splitValues = writeData.split(" ");
        int repeatCount = Integer.parseInt(times);
        byte[] data = new byte[splitValues.length * repeatCount];
        for (int index = 0; index < data.length; index++) {
            int valFromIndex = Integer.parseInt(splitValues[index % splitValues.length], 16);
            data[index] = (byte) valFromIndex;
        }
        bleManager.writeImageData(data);
    }

    /**
     * Turns space-separated hex tokens into bytes for the OBD characteristic; a single token such
     * as "E1" becomes a one-byte write.
     */
    private void sendHexCommand(String writeData) {
        if (writeData.isEmpty()) return;
        String[] splitValues = writeData.split(" ");
        byte[] data = new byte[splitValues.length];
        for (int index = 0; index < splitValues.length; index++) {
            int valFromIndex = Integer.parseInt(splitValues[index], 16);
            data[index] = (byte) valFromIndex;
        }
        bleManager.writeObdData(data);
    }

    /**
     * Reads the static cached version, set on connect and on each live frame; it is null after a
     * manual disconnect.
     */
    public static String getFirmwareVersion() {
        return firmwareVersion;
    }

    // renders the text on two lines of the 48x32 display image
    private void sendBitmapText(String text) {
        // Upper-cased because the letter glyphs in the map are keyed by capitals. Each pass skips
        // characters that have no glyph.
        text = text.toUpperCase();
        //
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        //
        Bitmap tempBmp;
        int li_1_w = 0;
        int number_of_line_1_char = 0;
        // Decoded resources are immutable, and a Canvas needs a mutable bitmap, so the background
        // is copied as ARGB_8888.
        Bitmap textBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.test_bmp_phone_cmp, options).copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(textBitmap);
        //
        for (int first_line_i = 0; first_line_i < text.length(); first_line_i++) {
            char c = text.charAt(first_line_i);
            if (compactFontMap.containsKey(c)) {
                tempBmp = BitmapFactory.decodeResource(getResources(), compactFontMap.get(text.charAt(first_line_i)), options);
                if ((li_1_w + tempBmp.getWidth()) < 48) {
                    li_1_w += tempBmp.getWidth();
                    tempBmp.recycle();
                    number_of_line_1_char = first_line_i;
                } else {
                    break;
                }
            }
        }
        //
        int li_2_w = 0;
        int number_of_line_2_char = 0;
        for (int second_line_i = number_of_line_1_char + 1; second_line_i < text.length(); second_line_i++) {
            char c = text.charAt(second_line_i);
            if (compactFontMap.containsKey(c)) {
                tempBmp = BitmapFactory.decodeResource(getResources(), compactFontMap.get(text.charAt(second_line_i)), options);
                if ((li_2_w + tempBmp.getWidth()) < 48) {
                    li_2_w += tempBmp.getWidth();
                    tempBmp.recycle();
                    number_of_line_2_char = second_line_i;
                } else {
                    break;
                }
            }
        }
        //
        int i1_start_x = 0, i1_start_y = 15, i2_start_x = 0;
        for (int first_draw_i = 0; first_draw_i <= number_of_line_1_char; first_draw_i++) {
            char c = text.charAt(first_draw_i);
            if (compactFontMap.containsKey(c)) {
                Bitmap charBitmap = BitmapFactory.decodeResource(getResources(), compactFontMap.get(text.charAt(first_draw_i)), options);
                canvas.drawBitmap(charBitmap, i1_start_x, i1_start_y, null);
                //
                i1_start_x += charBitmap.getWidth();
                charBitmap.recycle();
            }
        }
        ///
        for (int second_draw_i = number_of_line_1_char + 1; second_draw_i <= number_of_line_2_char; second_draw_i++) {
            char c = text.charAt(second_draw_i);
            if (compactFontMap.containsKey(c)) {
                Bitmap charBitmap = BitmapFactory.decodeResource(getResources(), compactFontMap.get(text.charAt(second_draw_i)), options);
                canvas.drawBitmap(charBitmap, i2_start_x, (16 + charBitmap.getHeight()), null);
                //
                i2_start_x += charBitmap.getWidth();
                charBitmap.recycle();
            }
        }
        sendBitmapToBle(textBitmap, MSG_TYPE_TEXT_INFO_NORMAL);
    }

    /**
     * Draws the upper-cased ETA as a single line over the flag background and sends it with image
     * code MSG_TEST_SCENE_1, which the status timer clears once nav notifications go quiet. With
     * no ETA it draws nothing.
     */
    private void drawTripEtaImage(HashMap<String, Object> tripAdviceData) {
        String etaMsg = null;
        if (tripAdviceData.get("tripAdvice_eta") != null) {
            etaMsg = ((String) tripAdviceData.get("tripAdvice_eta")).toUpperCase();
        }
        // Without an ETA there is nothing to draw.
        if (etaMsg == null || etaMsg.isEmpty()) return;
        //
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        //
        Bitmap tempBmp;
        Bitmap eta_1_bmp;
        int number_of_line_1_char = 0;
        eta_1_bmp = BitmapFactory.decodeResource(getResources(), R.drawable.flag_48_x_32, options).copy(Bitmap.Config.ARGB_8888, true);
        Canvas eta_1_bmp_canvas = new Canvas(eta_1_bmp);
        //
        int li_1_w = 0;
        for (int first_line_i = 0; first_line_i < etaMsg.length(); first_line_i++) {
            char c = etaMsg.charAt(first_line_i);
            if (compactFontMap.containsKey(c)) {
                tempBmp = BitmapFactory.decodeResource(getResources(), compactFontMap.get(etaMsg.charAt(first_line_i)), options);
                if ((li_1_w + tempBmp.getWidth()) < 48) {
                    li_1_w += tempBmp.getWidth();
                    tempBmp.recycle();
                    number_of_line_1_char = first_line_i;
                } else {
                    break;
                }
            }
        }
        //
        int li_2_w = 0;
        for (int second_line_i = number_of_line_1_char + 1; second_line_i < etaMsg.length(); second_line_i++) {
            char c = etaMsg.charAt(second_line_i);
            if (compactFontMap.containsKey(c)) {
                tempBmp = BitmapFactory.decodeResource(getResources(), compactFontMap.get(etaMsg.charAt(second_line_i)), options);
                if ((li_2_w + tempBmp.getWidth()) < 48) {
                    li_2_w += tempBmp.getWidth();
                    tempBmp.recycle();
                } else {
                    break;
                }
            }
        }
        //
        int i1_start_x = 0, i1_start_y = 15;
        for (int first_draw_i = 0; first_draw_i <= number_of_line_1_char; first_draw_i++) {
            char c = etaMsg.charAt(first_draw_i);
            if (compactFontMap.containsKey(c)) {
                Bitmap charBitmap = BitmapFactory.decodeResource(getResources(), compactFontMap.get(etaMsg.charAt(first_draw_i)), options);
                // The glyph top is set at 15 plus its height, placing the ETA in the lower half of
                // the 32-pixel image.
                eta_1_bmp_canvas.drawBitmap(charBitmap, i1_start_x, ((i1_start_y) + charBitmap.getHeight()), null);
                //
                i1_start_x += charBitmap.getWidth();
                charBitmap.recycle();
            }
        }
        ///
        sendBitmapToBle(eta_1_bmp, MSG_TEST_SCENE_1);
        ///
        lastTripBitmap = null;
    }

    private void sendTripAdviceText() {
        String serializedDataMap = getSharedPreferences("navPrefs", Context.MODE_PRIVATE).getString("trip_advice_data_key", null);
        if (serializedDataMap == null) return;
        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<String, Object>>() {
        }.getType();
        HashMap<String, Object> tripAdviceData = gson.fromJson(serializedDataMap, type);
        //
        String txt = (String) tripAdviceData.get("tripAdvice_text");
        String title = (String) tripAdviceData.get("tripAdvice_title");
        if (txt == null) txt = "";
        if (title == null) title = "";
        //
        boolean isTitleChanged = (lastTripTitle == null || !lastTripTitle.equals(title));
        boolean isTextMessageChanged = (lastTripText == null || !lastTripText.equals(txt));
        //
        if (isTitleChanged) {
            // title is sent on line 1
            byte[] utf16Data = new byte[1];
            int byteLength;
            if (title.isEmpty()) {
                byteLength = 1;
            } else {
                utf16Data = title.getBytes(Charset.forName("UTF-16LE"));
                byteLength = utf16Data.length + 2;
            }
            byte[] titleData = new byte[byteLength];

            if (titleData.length == 1) {
                titleData[0] = (byte) 0xA3;
            } else {
                titleData[0] = (byte) 0xA1;
                titleData[1] = (byte) utf16Data.length;
                System.arraycopy(utf16Data, 0, titleData, 2, utf16Data.length);
            }
            //
            final String finalTitle = title;
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    sendTextPacket(MSG_TYPE_TEXT_DATA_DYNAMIC, false, 1, finalTitle);
                }
            });
        }

        if (isTextMessageChanged) {
            // text is sent on line 2, the part after the first '-' on line 3
            byte[] utf16Data = new byte[1];
            int byteLength;
            if (txt.isEmpty()) {
                byteLength = 1;
            } else {
                utf16Data = txt.getBytes(Charset.forName("UTF-16LE"));
                byteLength = (utf16Data.length + 2);
            }
            byte[] instructionData = new byte[byteLength];

            if (instructionData.length == 1) {
                instructionData[0] = (byte) 0xA4;
            } else {
                instructionData[0] = (byte) 0xA2;
                instructionData[1] = (byte) utf16Data.length;
                System.arraycopy(utf16Data, 0, instructionData, 2, utf16Data.length);
            }

            String[] txtArr = txt.split("-");
            final String finalTxt = txt;
            new Handler(getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (txtArr.length == 1) {
                        sendTextPacket(MSG_TYPE_TEXT_DATA_DYNAMIC, false, 2, finalTxt);
                    } else {
                        sendTextPacket(MSG_TYPE_TEXT_DATA_DYNAMIC, false, 2, txtArr[0]);
                        sendTextPacket(MSG_TYPE_TEXT_DATA_DYNAMIC, false, 3, finalTxt.substring(finalTxt.indexOf("-") + 1));
                    }
                }
            });
        }
    }

    /**
     * For older firmware: a rerouting flag shows the reroute icon as a 48x32 silhouette and stops
     * there. Otherwise the counter decides whether this update shows the ETA image.
     */
    private void sendTripAdviceImage() {
        String serializedDataMap = getSharedPreferences("navPrefs", Context.MODE_PRIVATE).getString("trip_advice_data_key", null);
        if (serializedDataMap == null) return;
        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<String, Object>>() {
        }.getType();
        HashMap<String, Object> tripAdviceData = gson.fromJson(serializedDataMap, type);
        //
        if (tripAdviceData.containsKey("tripAdvice_isRerouting")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            Bitmap rerouteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_reroute, options);
            rerouteBitmap = BitmapUtils.createSilhouette(rerouteBitmap, 48, 32);
            sendBitmapToBle(rerouteBitmap, MSG_TEST_SCENE_1);
            return;
        }
        //
        double distanceFromTurn = -1;
        if (tripAdviceData.containsKey("tripAdvice_distanceFromTurn")) {
            // Gson reads JSON numbers in an Object-typed map as Double, which is why the cast
            // works. For example, 1500 gives "1.5" with unit km and 850.4 gives "850" with unit m.
            distanceFromTurn = (Double) tripAdviceData.get("tripAdvice_distanceFromTurn");
            String distanceValue;
            String distanceUnit;
            if (distanceFromTurn >= 1000) {
                distanceValue = String.format("%.1f", distanceFromTurn / 1000.0);
                distanceUnit = "km";
            } else {
                distanceValue = String.valueOf(Math.round(distanceFromTurn));
                distanceUnit = "m";
            }
            String distanceLabel = distanceValue + distanceUnit;
        }
        //
        tripImageCounter += 1;
        tripImageCounter = tripImageCounter % 10;
        ///
        if (tripImageCounter > 7) {
            drawTripEtaImage(tripAdviceData);
        } else {
            Timber.d("checking for : " + String.valueOf(distanceFromTurn) + ", " + String.valueOf(lastTurnDistance));
        }
    }

    /**
     * Draws text with the large font; y is the baseline, so each glyph's bottom sits on y.
     * Characters without a glyph are skipped without moving x. The passed bitmap must be mutable
     * and is returned after drawing.
     */
    private Bitmap drawTextOnBitmap(Bitmap bitmap, String text, int x, int y) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Canvas canvas = new Canvas(bitmap);
        for (int index = 0; index < text.length(); index++) {
            char c = text.charAt(index);
            if (largeFontMap.containsKey(c)) {
                Bitmap charBitmap = BitmapFactory.decodeResource(getResources(), largeFontMap.get(text.charAt(index)), options);
                canvas.drawBitmap(charBitmap, x, y - charBitmap.getHeight(), null);
                x += charBitmap.getWidth();
                charBitmap.recycle();
            }
        }
        return bitmap;
    }

    /**
     * Drops frames whose tokens are all "00" apart from the last two; for example "00 00 00 12 34"
     * checks only the first three and is dropped. Other frames are parsed and logged.
     */
    private void handleBatteryAdcOffline(String offlineData) {
        String[] ar = offlineData.split(" ");
        boolean all_zero = true;
        for (int index = 0; index < (ar.length - 2); index++) {
            if (!ar[index].equals("00")) {
                all_zero = false;
                break;
            }
        }
        if (all_zero) {
            Timber.d("ALL_ZERO");
            return;
        }
        ArrayList<BatteryAdcParameters> batteryAdcParametersArrayList = new BatteryAdcParser(getApplicationContext()).parse(offlineData);
        writeBatteryAdcLog(batteryAdcParametersArrayList);
    }

    /**
     * Each batch goes to a new file named by the current time in milliseconds, because
     * clearOfflineBatteryLog drops the reference after writing. Each record becomes one line:
     * JSON, encrypted with getEncryptionKey, then URL-safe Base64 without line wraps. A record
     * that fails to write is skipped silently.
     */
    private void writeBatteryAdcLog(ArrayList<BatteryAdcParameters> batteryAdcParametersArrayList) {
        if (batteryAdcParametersArrayList == null || batteryAdcParametersArrayList.isEmpty()) return;
        if (batteryAdcLogFile == null) {
            String baseFileName = String.valueOf(System.currentTimeMillis());
            batteryAdcLogFile = new File(getExternalFilesDir("vehicle_data_offline_battery_adc"), baseFileName + ".rvdba");
            File logFolder = batteryAdcLogFile.getParentFile();
            if (logFolder == null) return;
            getSharedPreferences("logPrefs", Context.MODE_PRIVATE).edit().putString("vehicle_offline_battery_adc_log_dir_key", logFolder.getAbsolutePath()).apply();
        }
        if (batteryAdcLogFile != null) {
            getSharedPreferences("logPrefs", Context.MODE_PRIVATE).edit().putString("working_offline_battery_adc_log_file_name_key", batteryAdcLogFile.getName()).apply();
            try {
                for (BatteryAdcParameters adcParameters : batteryAdcParametersArrayList) {
                    String jsonData = buildBatteryAdcJson(adcParameters);
                    byte[] encryptedData = CryptoUtil.encrypt(jsonData.getBytes(), getEncryptionKey());
                    String encodedJsonData = Base64.encodeToString(encryptedData, Base64.URL_SAFE | Base64.NO_WRAP);
                    //
                    try (FileWriter fileWriter = new FileWriter(batteryAdcLogFile, true);
                         BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                         PrintWriter printWriter = new PrintWriter(bufferedWriter)) {
                        printWriter.println(encodedJsonData);
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {

            }
            // clear
            clearOfflineBatteryLog();
        }
    }

    /**
     * Record type "2". The device timestamp is in seconds and is stored in milliseconds; it counts
     * as verified only when isTimeStampTrue() is 1. With no vehicle in session the VIN is "n/a".
     */
    private String buildBatteryAdcJson(BatteryAdcParameters batteryAdcParameters) {
        JsonObject eachOfflineEntityJsonObject = new JsonObject();


        String vin = "n/a";
        Vehicle vehicle = FleetSessionCache.getInstance(getApplicationContext()).getVehicle();
        if (vehicle != null) vin = vehicle.getVin();

        eachOfflineEntityJsonObject.addProperty("type", "2");
        eachOfflineEntityJsonObject.addProperty("vin", vin);
        eachOfflineEntityJsonObject.addProperty("firmware", bleManager.getFirmwareVersion());


        eachOfflineEntityJsonObject.addProperty("timestamp", batteryAdcParameters.getTimestamp() * 1000L);
        eachOfflineEntityJsonObject.addProperty("timestampVerified", batteryAdcParameters.isTimeStampTrue() == 1L);

        eachOfflineEntityJsonObject.addProperty("batteryVoltageAdc", batteryAdcParameters.getBatteryAdcVoltage());

        //
        return new Gson().toJson(eachOfflineEntityJsonObject);
    }

    /**
     * Uses the same all-zero filter as the battery data. A parse that returns null or no list
     * writes nothing.
     */
    private void handleOfflineData(String offlineData) {
        String[] ar = offlineData.split(" ");
        boolean all_zero = true;
        for (int index = 0; index < (ar.length - 2); index++) {
            if (!ar[index].equals("00")) {
                all_zero = false;
                break;
            }
        }
        if (all_zero) {
            Timber.d("ALL_ZERO");
            return;
        }
        Pair<Boolean, ArrayList<VehicleStatus2>> pair = new OfflineDataParser(getApplicationContext()).parse(offlineData);
        if (pair == null || pair.second == null) return;
        writeOfflineLog(pair);
    }

    /**
     * Same file handling as writeBatteryAdcLog: a new file per batch, one encrypted Base64 line
     * per record, with the shared timestamp-verified flag from the parser on every record.
     */
    private void writeOfflineLog(Pair<Boolean, ArrayList<VehicleStatus2>> vehicleStatusPair) {
        if (vehicleStatusPair.first == null || vehicleStatusPair.second == null)
            return;
        //
        boolean isTimestampVerified = vehicleStatusPair.first;
        ArrayList<VehicleStatus2> vehicleStatusList = vehicleStatusPair.second;
        //
        if (offlineLogFile == null) {
            String baseFileName = String.valueOf(System.currentTimeMillis());
            offlineLogFile = new File(getExternalFilesDir("vehicle_data_offline"), baseFileName + ".rvdo");
            File logFolder = offlineLogFile.getParentFile();
            if (logFolder == null) return;
            getSharedPreferences("logPrefs", Context.MODE_PRIVATE).edit().putString("vehicle_offline_log_dir_key", logFolder.getAbsolutePath()).apply();
        }
        if (offlineLogFile != null) {
            getSharedPreferences("logPrefs", Context.MODE_PRIVATE).edit().putString("working_offline_log_file_name_key", offlineLogFile.getName()).apply();
            try {
                for (VehicleStatus2 vehicleStatus : vehicleStatusList) {
                    String jsonData = buildOfflineJson(isTimestampVerified, vehicleStatus);
                    byte[] encryptedData = CryptoUtil.encrypt(jsonData.getBytes(), getEncryptionKey());
                    String encodedJsonData = Base64.encodeToString(encryptedData, Base64.URL_SAFE | Base64.NO_WRAP);
                    //
                    try (FileWriter fileWriter = new FileWriter(offlineLogFile, true);
                         BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                         PrintWriter printWriter = new PrintWriter(bufferedWriter)) {
                        printWriter.println(encodedJsonData);
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {

            }
            // clear
            clearOfflineLog();
        }
    }

    /**
     * Record type "0". The device timestamp is stored in milliseconds, and the trip id is written
     * as a string.
     */
    private String buildOfflineJson(boolean isTimestampVerified, VehicleStatus2 vehicleStatus2) {
        JsonObject eachOfflineEntityJsonObject = new JsonObject();


        String vin = "n/a";
        Vehicle vehicle = FleetSessionCache.getInstance(getApplicationContext()).getVehicle();
        if (vehicle != null) {
            vin = vehicle.getVin();
        }

        eachOfflineEntityJsonObject.addProperty("type", "0");
        eachOfflineEntityJsonObject.addProperty("vin", vin);
        eachOfflineEntityJsonObject.addProperty("firmware", bleManager.getFirmwareVersion());
        eachOfflineEntityJsonObject.addProperty("tripId", String.valueOf(vehicleStatus2.getTripId()));

        eachOfflineEntityJsonObject.addProperty("timestamp", vehicleStatus2.getTimestamp() * 1000L);
        eachOfflineEntityJsonObject.addProperty("timestampVerified", isTimestampVerified);


        eachOfflineEntityJsonObject.addProperty("wheelRpm",          vehicleStatus2.getWheelRpm());
        eachOfflineEntityJsonObject.addProperty("throttle",          vehicleStatus2.getThrottle());
        eachOfflineEntityJsonObject.addProperty("batteryVoltage",    vehicleStatus2.getBatteryVoltage());
        eachOfflineEntityJsonObject.addProperty("batteryCurrent",    vehicleStatus2.getBatteryCurrent());
        eachOfflineEntityJsonObject.addProperty("odometer",          vehicleStatus2.getOdometer());
        eachOfflineEntityJsonObject.addProperty("controllerTemperature", vehicleStatus2.getControllerTemperature());
        eachOfflineEntityJsonObject.addProperty("mode",              vehicleStatus2.getMode());



        eachOfflineEntityJsonObject.addProperty("softLockStatus",        vehicleStatus2.isSoftLocked());
        eachOfflineEntityJsonObject.addProperty("overloadStatus",        vehicleStatus2.isOverloaded());
        eachOfflineEntityJsonObject.addProperty("overCurrentStatus",     vehicleStatus2.isOverCurrent());
        eachOfflineEntityJsonObject.addProperty("reverseStatus",         vehicleStatus2.isReverseOn());
        eachOfflineEntityJsonObject.addProperty("parkingStatus",         vehicleStatus2.isParkingOn());
        eachOfflineEntityJsonObject.addProperty("antiTheftStatus",       vehicleStatus2.isAntiTheftOn());
        eachOfflineEntityJsonObject.addProperty("eabsStatus",            vehicleStatus2.isEabsOn());
        eachOfflineEntityJsonObject.addProperty("chargingStatus",        vehicleStatus2.isCharging());
        eachOfflineEntityJsonObject.addProperty("regenBrakingStatus",    vehicleStatus2.isRegenBrakingOn());
        eachOfflineEntityJsonObject.addProperty("brakeStatus",           vehicleStatus2.isBrakeOn());
        eachOfflineEntityJsonObject.addProperty("throttleStatus",        vehicleStatus2.isThrottleOn());
        eachOfflineEntityJsonObject.addProperty("controllerStatus",      vehicleStatus2.isControllerOn());
        eachOfflineEntityJsonObject.addProperty("motorStatus",           vehicleStatus2.isMotorOn());
        eachOfflineEntityJsonObject.addProperty("hillAssistStatus",      vehicleStatus2.isHillAssistOn());
        //
        return new Gson().toJson(eachOfflineEntityJsonObject);
    }


    /**
     * Keeps the last 20 Y-acceleration samples and starts the SOS flow when the absolute mean is
     * at least 6.5. The first 19 frames only fill the window. For example, twenty readings of -7
     * give a mean of -7 and an absolute value of 7, which triggers. A crash or an SMS in the last
     * 60 s suppresses it.
     */
    private void checkCrash() {
        long crashEventEpochTimestamp = getSharedPreferences("appPrefs", Context.MODE_PRIVATE).getLong("crash_timestamp_key", 0);
        long currentEpochTimestamp = System.currentTimeMillis();

        if (accelerationSamples == null) {
            accelerationSamples = new ArrayList<>();
        }
        // Called from handleLiveData only after vehicleLiveStatus is set non-null.
        accelerationSamples.add(vehicleLiveStatus.getYAcceleration());
        if (accelerationSamples.size() < 20) {
            return;
        }
        // Adding one sample to a full window gives 21, so the oldest is removed, keeping the
        // divisor of 20 exact.
        if (accelerationSamples.size() > 20) {
            accelerationSamples.remove(0);
        }
        float sum = 0;
        for (float val : accelerationSamples) {
            sum += val;
        }
        float ayAvg = sum / 20.0f;
        ayAvg = Math.abs(ayAvg);
        if (ayAvg < 6.5f) {
            return;
        }
        if (crashEventEpochTimestamp != 0) {
            if (currentEpochTimestamp - crashEventEpochTimestamp < 60000) {
                return;
            }
        }

        // check whether 60 seconds have elapsed since the last sms
        long lastSentSmsEpochTimestamp = getSharedPreferences("networkingPrefs", Context.MODE_PRIVATE)
                .getLong("smsSentTimestampKey", 0);
        if (lastSentSmsEpochTimestamp != 0) {
            if (currentEpochTimestamp - lastSentSmsEpochTimestamp < 60000) {

                return;
            }
        }
        // The crash time is stored before the SOS event is posted. checkCrashAlert waits 60 s from
        // it, and a repeat within 60 s is suppressed here.
        getSharedPreferences("appPrefs", Context.MODE_PRIVATE).edit().putLong("crash_timestamp_key", System.currentTimeMillis()).apply();
        // set sent sms flag to false
        getSharedPreferences("networkingPrefs", Context.MODE_PRIVATE).edit().putBoolean("isSosSmsSentKey", false).apply();
        //
        EventBus.getDefault().post(new BusEvent("EVENT_START_SOS"));
    }

    /**
     * Ignores all-zero frames, then parses with the current frame mode. vehicleLiveStatus is
     * replaced even when parsing returns null, so a bad frame clears the last status. A valid
     * frame runs crash detection, expiry of timed messages and live logging, then saves the
     * position to vehiclePrefs if a location is known.
     */
    private void handleLiveData(String liveData) {
        String[] ar = liveData.split(" ");
        boolean all_zero = true;
        for (int index = 0; index < (ar.length - 2); index++) {
            if (!ar[index].equals("00")) {
                all_zero = false;
                break;
            }
        }
        if (all_zero) {
            Timber.d("ALL_ZERO");
            return;
        }
        VehicleStatusParser vehicleStatusParser = new VehicleStatusParser(getApplicationContext(), liveData);
        VehicleStatus2 status = vehicleStatusParser.parse(FrameParseMode.current);
        vehicleLiveStatus = status;
        if (status == null) return;
        // Image code 0 resets the trip-image state.
        if (status.getImageCode() == 0) {
            resetLiveValues();
        }
        checkCrash();
        clearSpeedometerMessage();
        writeLiveLog();
        //
        if (currentLocation == null) return;
        SharedPreferences sharedPreferences = getSharedPreferences("vehiclePrefs", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("vehicle_last_known_latitude", String.valueOf(currentLocation.getLatitude())).apply();
        sharedPreferences.edit().putString("vehicle_last_known_longitude", String.valueOf(currentLocation.getLongitude())).apply();
    }

    /**
     * Record type "1", timestamped with the phone clock in milliseconds. The battery ADC value is
     * added only on firmware above 1.0.0. GPS speed in m/s is multiplied by 18/5 to give km/h, so
     * 10 m/s is stored as 36.
     */
    private String buildLiveJson() {
        JsonObject eachOfflineEntityJsonObject = new JsonObject();

        //
        String vin = "n/a";
        Vehicle vehicle = FleetSessionCache.getInstance(getApplicationContext()).getVehicle();
        if (vehicle != null) {
            vin = vehicle.getVin();
        }

        eachOfflineEntityJsonObject.addProperty("type", "1");
        eachOfflineEntityJsonObject.addProperty("vin", vin);
        eachOfflineEntityJsonObject.addProperty("firmware", bleManager.getFirmwareVersion());
        eachOfflineEntityJsonObject.addProperty("tripId",     String.valueOf(vehicleLiveStatus.getTripId()) );

        eachOfflineEntityJsonObject.addProperty("timestamp", System.currentTimeMillis());
        eachOfflineEntityJsonObject.addProperty("wheelRpm",          vehicleLiveStatus.getWheelRpm());
        eachOfflineEntityJsonObject.addProperty("throttle",          vehicleLiveStatus.getThrottle());
        eachOfflineEntityJsonObject.addProperty("batteryVoltage",    vehicleLiveStatus.getBatteryVoltage());
        eachOfflineEntityJsonObject.addProperty("batteryCurrent",    vehicleLiveStatus.getBatteryCurrent());
        eachOfflineEntityJsonObject.addProperty("odometer",          vehicleLiveStatus.getOdometer());
        eachOfflineEntityJsonObject.addProperty("controllerTemperature", vehicleLiveStatus.getControllerTemperature());

        eachOfflineEntityJsonObject.addProperty("mode",              vehicleLiveStatus.getMode());

        eachOfflineEntityJsonObject.addProperty("softLockStatus",        vehicleLiveStatus.isSoftLocked());
        eachOfflineEntityJsonObject.addProperty("overloadStatus",        vehicleLiveStatus.isOverloaded());
        eachOfflineEntityJsonObject.addProperty("overCurrentStatus",     vehicleLiveStatus.isOverCurrent());
        eachOfflineEntityJsonObject.addProperty("reverseStatus",         vehicleLiveStatus.isReverseOn());
        eachOfflineEntityJsonObject.addProperty("parkingStatus",         vehicleLiveStatus.isParkingOn());
        eachOfflineEntityJsonObject.addProperty("antiTheftStatus",       vehicleLiveStatus.isAntiTheftOn());
        eachOfflineEntityJsonObject.addProperty("eabsStatus",            vehicleLiveStatus.isEabsOn());
        eachOfflineEntityJsonObject.addProperty("chargingStatus",        vehicleLiveStatus.isCharging());
        eachOfflineEntityJsonObject.addProperty("regenBrakingStatus",    vehicleLiveStatus.isRegenBrakingOn());
        eachOfflineEntityJsonObject.addProperty("brakeStatus",           vehicleLiveStatus.isBrakeOn());
        eachOfflineEntityJsonObject.addProperty("throttleStatus",        vehicleLiveStatus.isThrottleOn());
        eachOfflineEntityJsonObject.addProperty("controllerStatus",      vehicleLiveStatus.isControllerOn());
        eachOfflineEntityJsonObject.addProperty("motorStatus",           vehicleLiveStatus.isMotorOn());
        eachOfflineEntityJsonObject.addProperty("hillAssistStatus",      vehicleLiveStatus.isHillAssistOn());

        eachOfflineEntityJsonObject.addProperty("headlight",             vehicleLiveStatus.isHeadlightOn());
        eachOfflineEntityJsonObject.addProperty("leftIndicator",         vehicleLiveStatus.isLeftIndicatorOn());
        eachOfflineEntityJsonObject.addProperty("rightIndicator",        vehicleLiveStatus.isRightIndicatorOn());

        eachOfflineEntityJsonObject.addProperty("xAcc",                  vehicleLiveStatus.getXAcceleration());
        eachOfflineEntityJsonObject.addProperty("yAcc",                  vehicleLiveStatus.getYAcceleration());
        eachOfflineEntityJsonObject.addProperty("zAcc",                  vehicleLiveStatus.getZAcceleration());

        eachOfflineEntityJsonObject.addProperty("speedLimit",             vehicleLiveStatus.getSpeedLimit());
        eachOfflineEntityJsonObject.addProperty("currentLimit",           vehicleLiveStatus.getCurrentLimit());
        eachOfflineEntityJsonObject.addProperty("underVoltageLimit",      vehicleLiveStatus.getUnderVoltageLimit());
        eachOfflineEntityJsonObject.addProperty("overVoltageLimit",       vehicleLiveStatus.getOverVoltageLimit());
        eachOfflineEntityJsonObject.addProperty("zeroThrottleRegenLimit", vehicleLiveStatus.getZeroThrottleRegenLimit());
        eachOfflineEntityJsonObject.addProperty("brakeRegenLimit",        vehicleLiveStatus.getBrakeRegenLimit());
        eachOfflineEntityJsonObject.addProperty("pickupControlLimit",     vehicleLiveStatus.getPickupControlLimit());
        // add battery adc live if supported
        String firmwareV = firmwareVersion;
        if (firmwareV != null && !firmwareV.isEmpty() && new Version(firmwareVersion).compareTo(new Version("1.0.0")) > 0) {
            eachOfflineEntityJsonObject.addProperty("batteryVoltageAdc", vehicleLiveStatus.getBatteryVoltageAdc());
        }


        //
        if (currentLocation != null) {
            eachOfflineEntityJsonObject.addProperty("latitude",          currentLocation.getLatitude());
            eachOfflineEntityJsonObject.addProperty("longitude",         currentLocation.getLongitude());
            //
            if (currentLocation.hasAltitude())  eachOfflineEntityJsonObject.addProperty("elevation", currentLocation.getAltitude());
            if (currentLocation.hasSpeed())     eachOfflineEntityJsonObject.addProperty("gpsSpeed", currentLocation.getSpeed() * 18.0f / 5.0f);
            if (currentLocation.hasBearing())   eachOfflineEntityJsonObject.addProperty("heading", currentLocation.getBearing());
        } else {
            // get location
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return new Gson().toJson(eachOfflineEntityJsonObject);
            }
            // The last known location arrives asynchronously, so this record is returned without a
            // position, and only later records include it.
            FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
            fusedLocationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    currentLocation = location;
                    SharedPreferences.Editor editor = getSharedPreferences("userPrefs", Context.MODE_PRIVATE).edit();
                    editor.putString("vehicle_last_known_latitude", String.valueOf(currentLocation.getLatitude())).apply();
                    editor.putString("vehicle_last_known_longitude", String.valueOf(currentLocation.getLongitude())).apply();
                    EventBus.getDefault().post(new BusEvent("gen_event_location_updated"));
                }
            });

        }

        //
        return new Gson().toJson(eachOfflineEntityJsonObject);
    }

    /**
     * Rolls to a new file when the current one is gone or has reached LIVE_LOG_LINE_LIMIT lines,
     * and stores the folder and file name in logPrefs. The record is built and encrypted first,
     * and then written only if the frame's timestamp is newer than the last one logged.
     */
    private void writeLiveLog() {
        if (liveLogFile != null) {
            // start a new file when the current one is missing or has enough lines
            try {
                // countLines reports 1 for a file with content but no newline, so a file rolls
                // after its tenth record line.
                if (!liveLogFile.exists() || countLines(liveLogFile.getAbsolutePath()) >= LIVE_LOG_LINE_LIMIT) {
                    //
                    String baseFileName = String.valueOf(System.currentTimeMillis());
                    liveLogFile = new File(getExternalFilesDir("vehicle_data_live"), baseFileName + ".rvdl");
                    File logFolder = liveLogFile.getParentFile();
                    if (logFolder == null) return;
                    getSharedPreferences("logPrefs", Context.MODE_PRIVATE).edit().putString("vehicle_live_log_dir_key", logFolder.getAbsolutePath()).apply();
                }
            } catch (Exception e) {
                return;
            }
        } else {
            String baseFileName = String.valueOf(System.currentTimeMillis());

            liveLogFile = new File(getExternalFilesDir("vehicle_data_live"), baseFileName + ".rvdl");
            File logFolder = liveLogFile.getParentFile();
            getSharedPreferences("logPrefs", Context.MODE_PRIVATE).edit().putString("vehicle_live_log_dir_key", logFolder.getAbsolutePath()).apply();
        }
        if (liveLogFile != null) {
            getSharedPreferences("logPrefs", Context.MODE_PRIVATE).edit().putString("working_live_log_file_name_key", liveLogFile.getName()).apply();
            String encodedJsonData;
            try {
                String jsonData = buildLiveJson();
                byte[] encryptedData = CryptoUtil.encrypt(jsonData.getBytes(), getEncryptionKey());
                encodedJsonData = Base64.encodeToString(encryptedData, Base64.URL_SAFE | Base64.NO_WRAP);
                //
                if (vehicleLiveStatus.getTimestamp() <= lastLiveLogTimestamp) return;
                lastLiveLogTimestamp = vehicleLiveStatus.getTimestamp();
            } catch (Exception e) {
                return;
            }
            //
            try (FileWriter fileWriter = new FileWriter(liveLogFile, true);
                 BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                 PrintWriter printWriter = new PrintWriter(bufferedWriter)) {
                printWriter.println(encodedJsonData);
            } catch (Exception e) {
                lastLiveLogTimestamp = -1;
            }
        }

    }

    // device key with its last bytes replaced by the user pin
    private String getEncryptionKey() {
        // For example, with a pin "1234" each digit character is cast to its byte value and
        // replaces the last four key bytes in order. Without a session device or a stored pin it
        // returns null.
        Device device = FleetSessionCache.getInstance(getApplicationContext()).getDevice();
        String userPin = getSharedPreferences("devicePrefs", Context.MODE_PRIVATE).getString("device_pin_key", null);
        if (device != null && userPin != null) {
            byte[] keyBytes = Base64.decode(device.getKey(), Base64.URL_SAFE | Base64.NO_WRAP);
            for (int index = 0; index < userPin.length(); index++) {
                keyBytes[keyBytes.length - userPin.length() + index] = (byte) userPin.charAt(index);
            }
            return Base64.encodeToString(keyBytes, Base64.URL_SAFE | Base64.NO_WRAP);
        }
        return null;
    }


    /**
     * Draws the lock, status and time text in the large font at baselines 10, 20 and 30 for old
     * firmware, or sends the matching text packet on firmware 5.0 and later. It then records an
     * expiry time now plus delay, which clearSpeedometerMessage checks on later live frames to
     * clear the display.
     */
    private void sendLockStatusMessage(String lock, String status, String time, int delay) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap lockStatusBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blank_48_x_32, options).copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(lockStatusBitmap);
        //
        lockStatusBitmap = drawTextOnBitmap(lockStatusBitmap, lock, 0, 10);
        lockStatusBitmap = drawTextOnBitmap(lockStatusBitmap, status, 0, 20);
        lockStatusBitmap = drawTextOnBitmap(lockStatusBitmap, time, 0, 30);
        //
        if (isNewFirmware()) {
            // Only these five lock and status pairs have text messages; any other pair sends
            // nothing on new firmware.
            if (lock.equals("VEHICLE") && status.equals("LOCKED")) {
                sendVehicleLockedMessage();
            } else if (lock.equals("VEHICLE") && status.equals("UNLOCK")) {
                sendVehicleUnlockedMessage();
            } else if (lock.equals("HANDLE") && status.equals("LOCKED")) {
                sendHandleLockedMessage();
            } else if (lock.equals("HANDLE") && status.equals("UNLOCK")) {
                sendHandleUnlockedMessage();
            } else if (lock.equals("SEAT") && status.equals("UNLOCK")) {
                sendSeatUnlockedMessage();
            }
        } else {
            sendBitmapToBle(lockStatusBitmap, MSG_NOTIFY_STATE);
        }
        /* reset images shown by speedometer */
        getSharedPreferences("bluetoothPrefs", Context.MODE_PRIVATE).edit().putLong("bluetooth_speedometer_message_expiry_time", System.currentTimeMillis() + delay).apply();
        getSharedPreferences("bluetoothPrefs", Context.MODE_PRIVATE).edit().putBoolean("bluetooth_speedometer_message_erased", false).apply();
    }

    /**
     * Counts '\n' bytes, reading 1024-byte chunks. An empty file gives 0; a file with content but
     * no newline gives 1. For example, 10 records written with println give 10.
     */
    private int countLines(String filename) throws IOException {
        int count = 0;
        int read_chars = 0;
        try (InputStream is = new BufferedInputStream(new FileInputStream(filename))) {
            byte[] c = new byte[1024];
            read_chars = is.read(c);
            if (read_chars == -1) {
                return 0;
            }
            while (read_chars == 1024) {
                for (int index = 0; index < 1024; ) {
                    if (c[index++] == '\n') {
                        ++count;
                    }
                }
                read_chars = is.read(c);
            }
            while (read_chars != -1) {
                System.out.println(read_chars);
                for (int index = 0; index < read_chars; ++index) {
                    if (c[index] == '\n')
                        ++count;
                }
                read_chars = is.read(c);
            }
        }
        return count == 0 ? 1 : count;
    }

    /**
     * The erased flag defaults to true, so nothing happens until sendLockStatusMessage sets it
     * false. Once the expiry passes, the first call clears the image and sets the flag back.
     */
    private void clearSpeedometerMessage() {
        SharedPreferences sharedPreferences = getSharedPreferences("bluetoothPrefs", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("bluetooth_speedometer_message_erased", true)) return;
        long speedometerMessageExpiryTime = sharedPreferences.getLong("bluetooth_speedometer_message_expiry_time", 0);
        if (System.currentTimeMillis() > speedometerMessageExpiryTime) {
            clearImage();
            sharedPreferences.edit().putBoolean("bluetooth_speedometer_message_erased", true).apply();
        }
    }

    /**
     * Runs on every status tick. The SMS text uses the last saved coordinates, which may be empty
     * strings, and the user's name and phone, and it needs a user in session.
     */
    private void checkCrashAlert() {
        long ts = getSharedPreferences("appPrefs", Context.MODE_PRIVATE).getLong("crash_timestamp_key", 0);
        if (ts == 0) return;
        if (DownloadStateStore.getInstance(getApplicationContext()).isSosSmsInProgress()) return;
        // The alert goes out only after 60 s have passed since the crash, and not while an
        // emergency SMS is being sent.
        if (System.currentTimeMillis() - ts <= 60000) return;
        SharedPreferences sharedPreferences = getSharedPreferences("userPrefs", Context.MODE_PRIVATE);
        String lat = sharedPreferences.getString("vehicle_last_known_latitude", "");
        String lng = sharedPreferences.getString("vehicle_last_known_longitude", "");
        //
        User user = FleetSessionCache.getInstance(getApplicationContext()).getUser();
        if (user == null) return;
        //
        String mapsUrlDynamic = String.format(
                getResources().getString(R.string.map_url_dynamic),
                lat,
                lng
        );
        String alertMessage = String.format(getResources().getString(R.string.alert_message_dynamic),
                user.getFirstName() + " " + user.getLastName(),
                user.getPhone(),
                mapsUrlDynamic);

        dataSyncHelper.sendEmergencySms(getApplicationContext(), alertMessage);
    }

    /**
     * -1 marks no expected image and no pending attempt, so the first image on a new link is not
     * compared with an old one.
     */
    private void resetImageState() {
        SharedPreferences bleSharedPreferences = getSharedPreferences("bluetoothPrefs", Context.MODE_PRIVATE);
        bleSharedPreferences.edit().putInt("bluetooth_expected_image_code_key", -1).apply();
        bleSharedPreferences.edit().putLong("bluetooth_last_image_tx_attempt_timestamp", -1).apply();
    }

    private void clearManualDisconnect() {
        getSharedPreferences("bluetoothPrefs", Context.MODE_PRIVATE).edit().putBoolean("bluetooth_user_manually_disconnected_flag_key", false).apply();
    }

    /**
     * Retries at most three times (counts 0, 1 and 2), and needs a saved MAC and name with no
     * manual disconnect. The counter is increased after each attempt and reset to 0 on a
     * successful connect.
     */
    private void reconnectLastDevice() {
        SharedPreferences sharedPreferences = getSharedPreferences("bluetoothPrefs", Context.MODE_PRIVATE);
        String mac = sharedPreferences.getString("bluetooth_last_connected_device_mac_key", null);
        String name = sharedPreferences.getString("bluetooth_last_connected_device_name_key", null);
        boolean userManuallyDisconnected = sharedPreferences.getBoolean("bluetooth_user_manually_disconnected_flag_key", false);
        if (mac == null || name == null || userManuallyDisconnected) return;
        int retryCount = sharedPreferences.getInt("bluetooth_retry_attempt_count_key", 0);
        if (retryCount > 2) return;
        connectToDevice(sharedPreferences.getString("bluetooth_last_connected_device_mac_key", null));
        sharedPreferences.edit().putInt("bluetooth_retry_attempt_count_key", retryCount + 1).apply();
    }

    /**
     * Only the in-memory file references and the working file names in logPrefs are cleared; files
     * already written stay on disk.
     */
    private void clearLogFiles() {
        clearLiveLog();
        clearOfflineLog();
        clearOfflineBatteryLog();
    }

    private void clearOfflineBatteryLog() {
        if (batteryAdcLogFile != null) {
            batteryAdcLogFile = null;
        }
        getSharedPreferences("logPrefs", Context.MODE_PRIVATE).edit().putString("working_offline_battery_adc_log_file_name_key", null).apply();
    }

    private void clearLiveLog() {
        if (liveLogFile != null) {
            liveLogFile = null;
        }
        getSharedPreferences("logPrefs", Context.MODE_PRIVATE).edit().putString("working_live_log_file_name_key", null).apply();
    }

    private void clearOfflineLog() {
        if (offlineLogFile != null) {
            offlineLogFile = null;
        }
        getSharedPreferences("logPrefs", Context.MODE_PRIVATE).edit().putString("working_offline_log_file_name_key", null).apply();
    }

    /**
     * New firmware clears the display with an indicator packet; older firmware gets a blank bitmap
     * with image code MSG_TEST_SCENE_2.
     */
    private void clearImage() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        Bitmap blankBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.blank_48_x_32, options);
        if (isNewFirmware()) {
            sendIndicatorPacket(true,true,true,true,true);
        } else {
            sendBitmapToBle(blankBitmap, MSG_TEST_SCENE_2);
        }
    }

    // cycle through test images and send corresponding bitmaps
    private void rotateTestImage() {
        SharedPreferences sharedPreferences = getSharedPreferences("bluetoothPrefs", Context.MODE_PRIVATE);
        int currentImageCode = sharedPreferences.getInt("bluetooth_image_sequence_key", 0);
        int nextImageCode = (currentImageCode + 1);
        sharedPreferences.edit().putInt("bluetooth_image_sequence_key", nextImageCode).apply();
        //
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        int drawableResourceId = testImageMap.get(nextImageCode % testImageMap.size());
        Bitmap testImageBitmap = BitmapFactory.decodeResource(getResources(), drawableResourceId, options);
        sendBitmapToBle(testImageBitmap, MSG_NOTIFY_STATE);
    }

    // convert bitmap to byte array and write to ble (only for firmware below 5.0)
    private void sendBitmapToBle(Bitmap bitmap, int imgCode) {
        // Images are packed and sent only when a firmware version below 5.0 is known; otherwise
        // nothing is sent and the bitmap is not recycled.
        if (getFirmwareVersion() != null && !getFirmwareVersion().isEmpty() && new Version(getFirmwareVersion()).compareTo(new Version("5.0")) < 0){
            byte[] eachPixelData = new byte[imageDataLength];
            int pixelCount = 0;
            byte buffer_8_bit = 0;
            // Each 8-row band is walked column by column. In each column the bits go from the
            // band's bottom row up to its top row, so the bottom row ends in the most significant
            // bit. A pixel is on unless it is fully transparent or pure white. A 48x32 bitmap
            // gives 1536 bits, which is 192 bytes.
            for (int iY = 0; iY < bitmap.getHeight(); iY += 8) {
                for (int iX = 0; iX < bitmap.getWidth(); iX++) {
                    // A byte is stored when the next column begins. For example, at pixelCount 8
                    // it goes to index (8 - 1) / 8 = 0. The last byte has no following column, so
                    // it is stored after the loops.
                    if ((pixelCount > 0) && ((pixelCount % 8) == 0)) {
                        // A finished byte is stored when the next column starts.
                        eachPixelData[(pixelCount - 1) / 8] = buffer_8_bit;
                        buffer_8_bit = 0;
                    }
                    for (int iBit = 7; iBit >= 0; iBit--) {
                        int pix = bitmap.getPixel(iX, (iY + iBit));
                        int al = Color.alpha(pix);
                        if (((al == 0) || (pix == Color.WHITE))) {
                            buffer_8_bit = (byte) (buffer_8_bit << 1);
                            Timber.d("transparent");
                        } else {
                            buffer_8_bit = (byte) ((buffer_8_bit << 1) | 0x01);
                            Timber.d("black, %s", al);
                        }
                        pixelCount += 1;
                    }
                }
            }
            eachPixelData[imageDataLength - 1] = buffer_8_bit;
            Timber.d("pixel_count : %s", pixelCount);
            Timber.d("arrayData : %s", Arrays.toString(eachPixelData));
            //
            String hex = HexUtil.bytesToHex(eachPixelData);
            // This hex listing is used only for the debug log.
            String hex_string = "";
            for (int iBit = 0; iBit < hex.length(); iBit += 2) {
                hex_string += String.format("0x%s%s, ", hex.charAt(iBit), hex.charAt(iBit + 1));
            }
            Timber.d("hex_string : %s", hex_string);

            //
            ArrayList<Byte> arrayBytes = new ArrayList<>();
            for (int index = 0; index < imageDataLength; index++) {
                arrayBytes.add(eachPixelData[index]);
            }
            byte[] convertedData = new byte[(imageDataLength + 1)];
            for (int index = 0; index < imageDataLength; index++) {
                convertedData[index] = arrayBytes.get(index);
            }
            // The frame sent is the 192 packed bytes followed by the image code in byte 192, 193
            // bytes in all.
            convertedData[imageDataLength] = (byte) imgCode;
            //
            bleManager.sendImageData(convertedData, new SuccessCallback() {
                @Override
                public void onRequestCompleted(@NonNull BluetoothDevice device) {
                    Timber.d("image code sent successfully");
                }
            }, new FailCallback() {
                @Override
                public void onRequestFailed(@NonNull BluetoothDevice device, int status) {
                    Timber.d("image code send failed");
                }
            });

            //
            bitmap.recycle();
        }
    }

    /**
     * Matches each reply against fixed reply strings. The first uses contains and only cancels the
     * verify timeout. The others must match exactly; each cancels the command timeout, and some
     * also post a bt_gps_iconcox_cmd_response event with the related command string and true or
     * false. Replies that match nothing are ignored.
     */
    private void handleIconCoxResponse(String returnHex) {
        if (returnHex.contains("23240200010D0A")) {
            iconCoxHandler.removeMessages(MSG_ADDRESS_VERIFY_TIMEOUT);
        } else if ("23240201010D0A".equals(returnHex)) {
            iconCoxHandler.removeMessages(MSG_COMMAND_RESPONSE_TIMEOUT);
            Timber.d("iConcox locked successfully via BLE");
        } else if ("23240201000D0A".equals(returnHex)) {
            iconCoxHandler.removeMessages(MSG_COMMAND_RESPONSE_TIMEOUT);
            Timber.d("iConcox lock failed via BLE");
        } else if ("23240202010D0A".equals(returnHex)) {
            iconCoxHandler.removeMessages(MSG_COMMAND_RESPONSE_TIMEOUT);
            Timber.d("iConcox unlocked successfully via BLE");
        } else if ("23240202000D0A".equals(returnHex)) {
            iconCoxHandler.removeMessages(MSG_COMMAND_RESPONSE_TIMEOUT);
            Timber.d("iConcox unlock failed via BLE");
        } else if ("23240203010D0A".equals(returnHex)) {
            iconCoxHandler.removeMessages(MSG_COMMAND_RESPONSE_TIMEOUT);
            EventBus.getDefault().post(new BusEvent("bt_gps_iconcox_cmd_response" + DELIMITER_1 + "2324010300000D0A" + DELIMITER_1 + "true"));
            Timber.d("iConcox remote ignition successful via BLE");
        } else if ("23240203000D0A".equals(returnHex)) {
            iconCoxHandler.removeMessages(MSG_COMMAND_RESPONSE_TIMEOUT);
            Timber.d("iConcox remote ignition failed via BLE");
            EventBus.getDefault().post(new BusEvent("bt_gps_iconcox_cmd_response" + DELIMITER_1 + "2324010300000D0A" + DELIMITER_1 + "false"));
        } else if ("23240204010D0A".equals(returnHex)) {
            iconCoxHandler.removeMessages(MSG_COMMAND_RESPONSE_TIMEOUT);
            EventBus.getDefault().post(new BusEvent("bt_gps_iconcox_cmd_response" + DELIMITER_1 + "2324010400000D0A" + DELIMITER_1 + "true"));
            Timber.d("iConcox remote lock successful via BLE");
        } else if ("23240204000D0A".equals(returnHex)) {
            iconCoxHandler.removeMessages(MSG_COMMAND_RESPONSE_TIMEOUT);
            EventBus.getDefault().post(new BusEvent("bt_gps_iconcox_cmd_response" + DELIMITER_1 + "2324010400000D0A" + DELIMITER_1 + "false"));
            Timber.d("iConcox remote lock failed via BLE");
        } else if ("23240205010D0A".equals(returnHex)) {
            iconCoxHandler.removeMessages(MSG_COMMAND_RESPONSE_TIMEOUT);
            EventBus.getDefault().post(new BusEvent("bt_gps_iconcox_cmd_response" + DELIMITER_1 + "2324010500000D0A" + DELIMITER_1 + "true"));
            Timber.d("iConcox vehicle search successful via BLE");
        } else if ("23240205000D0A".equals(returnHex)) {
            iconCoxHandler.removeMessages(MSG_COMMAND_RESPONSE_TIMEOUT);
            EventBus.getDefault().post(new BusEvent("bt_gps_iconcox_cmd_response" + DELIMITER_1 + "2324010500000D0A" + DELIMITER_1 + "false"));
            Timber.d("iConcox vehicle search failed via BLE");
        }
    }

    /**
     * Turns an IconCox state into the PNP event of the same name. On connected it also schedules
     * the location worker and saves the VIN as the last connected vehicle. Unknown states do
     * nothing.
     */
    final void sendPnpState(String state) {
        switch (state) {
            case "pnp_bt_event_state_connecting":
                EventBus.getDefault().post(new BusEvent("pnp_bt_event_state_connecting"));
                break;
            case "pnp_bt_event_state_connected": {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) schedulePeriodicWork();
                Device device = FleetSessionCache.getInstance(getApplicationContext()).getDevice();
                if (device != null && device.getVehicle() != null) {
                    getSharedPreferences("lastVehiclePrefs", Context.MODE_PRIVATE).edit().putString("last_connected_device_vin", device.getVehicle().getVin()).apply();
                }
                EventBus.getDefault().post(new BusEvent("pnp_bt_event_state_connected"));
                break;
            }
            case "pnp_bt_event_state_disconnected":
                EventBus.getDefault().post(new BusEvent("pnp_bt_event_state_disconnected"));
                break;
            default:
                break;
        }
    }


    @Override
    public void bluetoothOn() {
        Timber.d("iConcox Ble callback: bluetoothOn");
    }

    @Override
    public void bluetoothOff() {
        Timber.d("iConcox Ble callback: bluetoothOff");
        // A Bluetooth-off report marks the link down, which posts the disconnected PNP event and
        // cancels pending verification.
        setIconCoxLinkState(false);
    }

    @Override
    public void startScanDevice() {
        Timber.d("iConcox Ble callback: startScanDevice");
    }

    @Override
    public void endScanDevice() {
        Timber.d("iConcox Ble callback: endScanDevice");
    }

    @Override
    public void disconnect(boolean isActive) {
        Timber.d("iConcox Ble callback: disconnect");
        setIconCoxLinkState(false);
    }

    @Override
    public void connectionSuccess() {
        Timber.d("iConcox Ble callback: connectionSuccess");
        setIconCoxLinkState(true);
        iconCoxHandler.removeMessages(MSG_START_ADDRESS_VERIFY);
        Message verifyMsg = new Message();
        verifyMsg.what = MSG_START_ADDRESS_VERIFY;
        iconCoxHandler.sendMessageDelayed(verifyMsg, 4000);
    }

    @Override
    public void getData(String content) {
        // content received data
        Timber.d("iConcox Ble callback: getData");
        handleIconCoxResponse(content);
    }

    @Override
    public void scanTimeOut() {
        Timber.d("iConcox Ble callback: scanTimeOut");
    }

    @Override
    public void searchBleDevice(BluetoothDevice bluetoothDevice) {
        Timber.d("iConcox Ble callback: searchBleDevice %s", bluetoothDevice.getAddress());
    }

    @Override
    public void connectionFailed(boolean isVerifyPassword) {
        Timber.d("iConcox Ble callback: connectionFailed");
        setIconCoxLinkState(false);

    }

    @Override
    public void cmdTimeTimeOut(int cmd) {
        Timber.d("iConcox Ble callback: cmdTimeTimeOut");
    }
}
