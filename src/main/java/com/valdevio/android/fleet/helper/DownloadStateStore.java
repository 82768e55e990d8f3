/*
 * Keeps a single process-wide instance that holds a Context and reads and writes boolean flags in
 * the "networkingPrefs" shared preferences. It also has a helper that overwrites a file with a
 * byte array. The first getInstance call resets seven in-progress and sent flags to false. Later
 * calls only swap in the caller's Context. The flag methods do nothing, or report false, while
 * that Context is null.
 */
package com.valdevio.android.fleet.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.valdevio.android.fleet.sync.FleetDataSync;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DownloadStateStore {

    public boolean downloadInProgress = false;
    private String readDataType = "read";
    private String logDataType = "log";
    private String writeDataType = "write";
    private String vehicleControlDataType = "vehicleControl";
    private String batteryAdcLogDataType = "batteryAdcLog";
    private String firmwareMetadataDataType = "firmwareMetadata";
    private String versionNoDataType = "versionNo";
    private Context context;
    private FleetDataSync fleetDataSync;
    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static DownloadStateStore instance;

    private DownloadStateStore(Context context) {
        this.fleetDataSync = new FleetDataSync();
        this.context = context;
    }

    /**
     * Each call replaces the stored Context, so the instance always works with whichever Context
     * was passed most recently.
     */
    public static DownloadStateStore getInstance(Context context) {
        if(instance == null) {
            instance = new DownloadStateStore(context);
            // These resets run only when the instance is first created. Flags persisted as true by
            // an earlier process are therefore cleared once per process start, while later calls
            // leave the current values alone.
            instance.saveBoolean("isReadDataDownloadInProgressKey", false);
            instance.saveBoolean("isLogDataDownloadInProgressKey", false);
            instance.saveBoolean("isParamWriteDataDownloadInProgressKey", false);
            instance.saveBoolean("isVehicleControlDataDownloadInProgressKey", false);
            instance.saveBoolean("isBatteryAdcLogDataDownloadInProgressKey", false);
            instance.saveBoolean("isSosSmsInProgressKey", false);
            instance.saveBoolean("isSosSmsSentKey", false);
        } else {
            instance.updateContext(context);
        }

        return instance;
    }

    private void updateContext(Context context) {
        this.context = context;
    }

    /**
     * Overwrites the file. An IOException reaches the caller, so it can tell that the bytes were
     * not written; the file is closed either way.
     */
    public void writeBytesToFile(byte[] databytes, File file) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(databytes);
        }
    }

    public boolean isSosSmsInProgress() {
        // A null Context reads as "no SOS SMS in progress" instead of touching preferences.
        if(context == null) return false;
        SharedPreferences sharedPrefs = context.getSharedPreferences("networkingPrefs", Context.MODE_PRIVATE);
        return sharedPrefs.getBoolean("isSosSmsInProgressKey", false);
    }

    public void saveBoolean(String key, boolean value) {
        // A null Context makes the save a silent no-op, so the flag keeps its previous persisted
        // value.
        if(context == null) return;
        SharedPreferences sharedPrefs = context.getSharedPreferences("networkingPrefs", Context.MODE_PRIVATE);
        // apply() commits to disk asynchronously, but the new value is visible to later reads from
        // the same preferences at once.
        sharedPrefs.edit().putBoolean(key, value).apply();
    }
}
