package com.dralero.dev_manager;

import android.util.Log;

public class Utils {
    /**
     * Loads lib<name>.so by its name; a failure is only logged.
     */
    public static void loadJniLib(String fileName) {
        String name = fileName.replaceFirst("^lib", "").replaceFirst("\\.so$", "");
        try {
            System.loadLibrary(name);
            Log.d("dev_manager", "load " + fileName);
        } catch (UnsatisfiedLinkError e) {
            Log.d("dev_manager", "ERROR: Could not load " + fileName);
        }
    }

    /**
     * Hex dump of the first len bytes, 16 a line.
     */
    public static String formatHex(byte[] data, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            sb.append(String.format("%02X", data[i] & 0xff));
            sb.append(i % 16 == 15 ? '\n' : ' ');
        }
        return sb.toString();
    }
}
