package com.valdevio.android.fleet.ble;

/**
 * Hex text of raw bytes, as NordicBleService logs and reads it (two characters a byte).
 */
public final class HexUtil {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtil() {
    }

    /**
     * Uppercase hex without separators, for example {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int index = 0; index < bytes.length; index++) {
            hex[index * 2] = DIGITS[(bytes[index] >> 4) & 0x0F];
            hex[index * 2 + 1] = DIGITS[bytes[index] & 0x0F];
        }
        return new String(hex);
    }
}
