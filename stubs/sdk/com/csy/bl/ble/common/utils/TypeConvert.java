// Stand-in for the iConcox BLE SDK (not the vendor's code): hex text to bytes.
package com.csy.bl.ble.common.utils;

public final class TypeConvert {
    private TypeConvert() {
    }

    /** "2324A0" → {0x23, 0x24, (byte) 0xA0}; whitespace is ignored, null answers null. */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) return null;
        String s = hex.replaceAll("\\s", "");
        if (s.length() % 2 != 0) throw new IllegalArgumentException("odd hex length: " + hex);
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return out;
    }
}
