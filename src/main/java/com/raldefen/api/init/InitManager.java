package com.raldefen.api.init;

import com.raldefen.api.BTConnectionManager;
import com.raldefen.api.Packet;
import com.raldefen.api.PacketManager;

/**
 * Brings a new connection of the older API to ready. BTConnectionManager calls onConnected when
 * the link is up, onData with every packet from the device (raw: [0] cmd, [1] response code) and
 * onDisconnected when the link is gone; the subclass reports through mListener.
 */
public abstract class InitManager {

    public interface InitManagerListener {

        void onInitReady();

        void onInitFailure(int errorCode);
    }

    protected final byte[] mKey;
    protected boolean initDone;
    protected InitManagerListener mListener;
    protected DeviceInfo mInfo;
    private BTConnectionManager mConnection;

    public InitManager(byte[] key) {
        mKey = key;
    }

    /**
     * The connection sends this manager's packets and hears its result.
     */
    public void setConnection(BTConnectionManager connection) {
        mConnection = connection;
        mListener = connection;
    }

    public abstract void onConnected();

    public abstract void onDisconnected();

    public abstract void onData(byte[] data);

    public DeviceInfo getDeviceInfo() {
        return mInfo;
    }

    protected void sendPacket(Packet packet) {
        mConnection.sendPacket(packet);
    }

    /**
     * Reads the firmware info. With authenticate, a password-protected device gets the
     * authentication packet for the key first (when there is one) and next follows its reply
     * (onAuth); otherwise next is sent at once. The third argument is not used (every caller
     * passes false).
     */
    protected void onFWInfo(byte[] data, boolean authenticate, boolean unused, Packet next) {
        mInfo = new DeviceInfo(data);
        if (authenticate && mInfo.isPasswordProtected() && (mKey != null)) {
            sendPacket(new PacketManager(null, mKey).encPacket(false, mInfo.getFirmwareVersion() >= 100));
        } else if (next != null) {
            sendPacket(next);
        }
    }

    /**
     * The reply to the authentication: next goes out whatever it says (a device that refused the
     * key answers next with an error). The second argument is not used (every caller passes
     * false).
     */
    protected void onAuth(byte[] data, boolean unused, Packet next) {
        if (next != null) {
            sendPacket(next);
        }
    }
}
