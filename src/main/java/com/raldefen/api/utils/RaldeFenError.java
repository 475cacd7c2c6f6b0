/*
 * Maps an integer code to a fixed English sentence through one switch. Named cases take
 * RaldeFenManager's disconnect reasons, and the rest are literal numbers. Any code that is not
 * listed gets a generic message containing the number, so the method never returns null.
 */
package com.raldefen.api.utils;

import com.raldefen.api.RaldeFenManager;

/**
 * Readable messages for the error and disconnect codes that the API and the apps report.
 */
public class RaldeFenError {

    public static String getFullErrorMessage(int errorCode) {
        // Case labels must be unique compile-time constants, so a new literal that equals one of
        // RaldeFenManager's constants would stop this class from compiling.
        switch (errorCode) {
            case RaldeFenManager.DISC_REASON_ERROR:
                return "Disconnected because of an error.";
            case 2:
                return "Disconnected after a period of inactivity.";
            case RaldeFenManager.DISC_REASON_APP_DISCONNECTED:
                return "Disconnected by the app.";
            case RaldeFenManager.DISC_REASON_UTILITY_DISCONNECTED:
                return "Disconnected by RaldeFenUtility.";
            case RaldeFenManager.DISC_REASON_UTILITY_CANCELLED:
                return "Connection cancelled by RaldeFenUtility.";
            case RaldeFenManager.DISC_REASON_UTILITY_FORCED:
            // 4099 falls through to share the forced message with DISC_REASON_UTILITY_FORCED.
            case 4099:
                return "Disconnected by RaldeFenUtility (forced).";
            case RaldeFenManager.DISC_REASON_UTILITY_BROADCAST:
                return "Disconnected by a request from another app.";
            // Nearby literal codes carry messages on one topic, for example 1280 to 1285 for
            // authentication and 1793 to 1794 for the device list.
            case 257:
                return "Connection lost.";
            case 258:
                return "Connection failed. Make sure that RaldeFen is powered and in range.";
            case 260:
                return "Bluetooth is not supported on this device.";
            case 768:
                return "RaldeFen reported an error.";
            case 769:
                return "RaldeFen did not answer (device verification timed out).";
            case 773:
                return "Invalid firmware info received from RaldeFen.";
            case 1026:
                return "Initialization timed out.";
            case 1280:
                return "Authentication failed.";
            case 1282:
                return "Authentication rejected by RaldeFen: the stored password is invalid.";
            case 1283:
                return "RaldeFen is password protected: enter its password.";
            case 1284:
                return "The password of RaldeFen was changed or is invalid: enter the current password.";
            case 1285:
                return "The encryption key was removed.";
            case 1793:
                return "No known RaldeFen device. Add a device first.";
            case 1794:
                return "The previously connected device is no longer in the database.";
            // Unlisted codes, negative ones included, land here; 42 gives "Unknown error (code
            // 42).".
            default:
                return "Unknown error (code " + errorCode + ").";
        }
    }

}
