/*
 * Parses the firmware-info reply once, in the constructor. When the packet fails the check, every
 * getter returns 0 or false, so callers should test isValid first.
 */
package com.raldefen.api.connection.packet;

/**
 * The reply to command 16. Data: [0] version major, [1] version minor (version = major * 100 +
 * minor), [2] status flags, [3] feature flags.
 */
public class FirmwareInfo {

    public static final int STATUS_PASSWORD_PROTECTION = 0x01;
    public static final int STATUS_UNLOCKED = 0x02;
    public static final int STATUS_AUTHENTICATED = 0x04;

    public static final int FEATURE_ENCRYPTION = 0x01;
    public static final int FEATURE_HMAC = 0x02;
    public static final int FEATURE_BT_CONFIG = 0x04;
    public static final int FEATURE_USB_CONFIG = 0x08;
    public static final int FEATURE_KEYGEN = 0x10;
    public static final int FEATURE_PIN_CHANGE = 0x20;
    public static final int FEATURE_RESTORE_OPTIONS = 0x40;

    private final boolean valid;
    private int firmwareVersion;
    private int status;
    private int features;

    public FirmwareInfo(RxPacket packet) {
        byte[] data = packet.getData();
        // The reply must be command 16 with response code 1 (OK), and needs at least the four
        // documented data bytes.
        valid = (packet.getCmd() == 16) && (packet.getRespCode() == 1) && (data.length >= 4);
        if (valid) {
            // Masking with 0xFF keeps byte values from 128 up from going negative. For example,
            // bytes 2 and 5 give 2 * 100 + 5 = 205.
            firmwareVersion = (data[0] & 0xFF) * 100 + (data[1] & 0xFF);
            status = data[2] & 0xFF;
            features = data[3] & 0xFF;
        }
    }

    public boolean isValid() {
        return valid;
    }

    public int getFirmwareVersion() {
        return firmwareVersion;
    }

    public boolean isPasswordProtectionEnabled() {
        return (status & STATUS_PASSWORD_PROTECTION) != 0;
    }

    public boolean isUnlocked() {
        return (status & STATUS_UNLOCKED) != 0;
    }

    public boolean isAuthenticated() {
        return (status & STATUS_AUTHENTICATED) != 0;
    }

    /**
     * Returns the raw bitmask; test it against the FEATURE_* constants, e.g. (getFeatures() &
     * FEATURE_HMAC) != 0.
     */
    public int getFeatures() {
        return features;
    }
}
