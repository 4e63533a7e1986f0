// Stands in for the Bluetooth LE library's hex helper (com.bririrex.app.fastble.utils), with the
// hexStringToString the plug-in also calls.
package com.bririrex.app.fastble.utils;

import java.nio.charset.StandardCharsets;

public class HexUtil {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /** Two hex digits per byte, no separator. */
    public static byte[] hexStringToBytes(String hexString) {
        if (hexString == null || hexString.isEmpty()) {
            return null;
        }
        int len = hexString.length() / 2;
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) Integer.parseInt(hexString.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String encodeHexStr(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
        }
        return sb.toString();
    }

    /** Hex digits to the UTF-8 text of their bytes. */
    public static String hexStringToString(String hexString) {
        byte[] bytes = hexStringToBytes(hexString);
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }
}
