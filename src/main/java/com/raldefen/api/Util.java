package com.raldefen.api;


public class Util {

    public static void log(int flags, String message) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String getLog(int flags) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void setLogOptions(int flags, boolean enabled) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void clearLog() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static int getInt(byte b) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String byteToHexString(byte b) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static byte[] getPasswordBytes(String password) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void printHex(byte[] data) {
        throw new UnsupportedOperationException("not written yet");
    }

}
