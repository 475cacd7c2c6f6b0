/*
 * Parses the raw bytes once, in the constructor, into a FirmwareInfo that the object keeps for its
 * whole life. Every getter reads that parsed copy: the version is split into two decimal parts,
 * and each supports method tests one bit of the feature mask.
 */
package com.raldefen.api.init;

import com.raldefen.api.connection.packet.FirmwareInfo;
import com.raldefen.api.connection.packet.RxPacket;

/**
 * The reply to command 16 as the older API reads it, from the raw packet: FirmwareInfo's fields.
 */
public class DeviceInfo {

    private final FirmwareInfo mInfo;

    public DeviceInfo(byte[] data) {
        mInfo = new FirmwareInfo(new RxPacket(data));
    }

    public int getFirmwareVersion() {
        return mInfo.getFirmwareVersion();
    }

    /**
     * The version is read as major * 100 + minor: 105 gives major 1 (105 / 100) and minor 5 (105 %
     * 100).
     */
    public int getVersionMajor() {
        return mInfo.getFirmwareVersion() / 100;
    }

    public int getVersionMinor() {
        return mInfo.getFirmwareVersion() % 100;
    }

    public boolean isPasswordProtected() {
        return mInfo.isPasswordProtectionEnabled();
    }

    public boolean isUnlocked() {
        return mInfo.isUnlocked();
    }

    public boolean supportsEncryption() {
        return (mInfo.getFeatures() & FirmwareInfo.FEATURE_ENCRYPTION) != 0;
    }

    public boolean supportsPinChange() {
        return (mInfo.getFeatures() & FirmwareInfo.FEATURE_PIN_CHANGE) != 0;
    }

    public boolean supportsRestoreOptions() {
        return (mInfo.getFeatures() & FirmwareInfo.FEATURE_RESTORE_OPTIONS) != 0;
    }
}
