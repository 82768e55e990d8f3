// Stand-in for the iConcox BLE SDK (not the vendor's code): the settings IconCoxBleManager uses.
package com.csy.bl.ble.common.utils;

import java.util.UUID;

public final class BleConfig {
    private static final BleConfig INSTANCE = new BleConfig();
    private boolean enableLog, connectRetryAllTime;
    private UUID serviceUuid, readUuid, writeUuid;
    private UUID[] serviceUuids;
    private int scanTimeout = 10000, connectTimeOut = 10000, connectRetryInterval = 1000, sendCmdTimeOut = 5000;

    private BleConfig() {
    }

    public static BleConfig getInstance() {
        return INSTANCE;
    }

    public BleConfig setEnableLog(boolean v) { enableLog = v; return this; }

    public BleConfig setServiceUuid(UUID v) { serviceUuid = v; return this; }

    public BleConfig setReadUuid(UUID v) { readUuid = v; return this; }

    public BleConfig setWriteUuid(UUID v) { writeUuid = v; return this; }

    public BleConfig setServiceUuids(UUID[] v) { serviceUuids = v; return this; }

    public BleConfig setScanTimeout(int ms) { scanTimeout = ms; return this; }

    public BleConfig setConnectTimeOut(int ms) { connectTimeOut = ms; return this; }

    public BleConfig setConnectRetryAllTime(boolean v) { connectRetryAllTime = v; return this; }

    public BleConfig setConnectRetryInterval(int ms) { connectRetryInterval = ms; return this; }

    public BleConfig setSendCmdTimeOut(int ms) { sendCmdTimeOut = ms; return this; }

    public int getScanTimeout() { return scanTimeout; }

    public int getSendCmdTimeOut() { return sendCmdTimeOut; }
}
