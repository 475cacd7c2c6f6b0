package com.raldefen.api;

import com.raldefen.api.security.EncryptionManager;

import java.util.ArrayList;
import java.util.List;

public class Util {

    /** Flag printHex logs under (one of the packet flags that LogActivity's "BUTPACKETS" leaves out). */
    private static final int FLAG_PACKETS = 0x400;

    private static final List<Integer> logFlags = new ArrayList<Integer>();
    private static final List<String> logMessages = new ArrayList<String>();
    private static int enabledFlags;
    private static boolean logEnabled;

    /**
     * Keeps the message in memory when logging is enabled for any of its flags.
     */
    public static synchronized void log(int flags, String message) {
        if (logEnabled && ((enabledFlags & flags) != 0)) {
            logFlags.add(flags);
            logMessages.add(message);
        }
    }

    /**
     * The kept messages that have any of the flags (-1: all), one a line; null when there are
     * none.
     */
    public static synchronized String getLog(int flags) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < logMessages.size(); i++) {
            if ((logFlags.get(i) & flags) != 0) {
                sb.append(logMessages.get(i)).append('\n');
            }
        }
        return (sb.length() == 0) ? null : sb.toString();
    }

    /**
     * The flags that are logged from now on (replacing the earlier ones), and whether logging is
     * on at all.
     */
    public static synchronized void setLogOptions(int flags, boolean enabled) {
        enabledFlags = flags;
        logEnabled = enabled;
    }

    public static synchronized void clearLog() {
        logFlags.clear();
        logMessages.clear();
    }

    /**
     * The unsigned value, 0..255.
     */
    public static int getInt(byte b) {
        return b & 0xFF;
    }

    /**
     * Two upper-case hex digits: 0x1A gives "1A".
     */
    public static String byteToHexString(byte b) {
        return String.format("%02X", b & 0xFF);
    }

    /**
     * The device key for a password, the same as EncryptionManager.getMD5.
     */
    public static byte[] getPasswordBytes(String password) {
        return EncryptionManager.getMD5(password);
    }

    public static void printHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(byteToHexString(b)).append(' ');
        }
        log(FLAG_PACKETS, sb.toString().trim());
    }

}
