// Stand-in for the iConcox vendor's native command encoder (not the vendor's code): it hides
// nothing, the "encoded" command is the bytes as uppercase hex.
package com.c;

public final class NativeController {
    private NativeController() {
    }

    public static String encode8String(byte[] bytes) {
        if (bytes == null) return null;
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format("%02X", b & 0xFF));
        return sb.toString();
    }
}
