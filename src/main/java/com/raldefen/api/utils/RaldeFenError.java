package com.raldefen.api.utils;


public class RaldeFenError {

    public static String getFullErrorMessage(int errorCode) {
        throw new UnsupportedOperationException("not written yet");
    }

}
