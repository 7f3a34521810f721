/* Stand-in for TapLinx's Utilities: byte helpers the app calls. */
package com.nxp.nfclib.utils;

public class Utilities {
    /** The bytes as upper-case hex, two digits each; empty for null. */
    public static String dumpBytes(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                hex.append(String.format("%02X", b));
            }
        }
        return hex.toString();
    }
}
