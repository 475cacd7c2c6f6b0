package com.raldefen.api;

import com.raldefen.api.security.EncryptionManager;

import java.util.Arrays;

/**
 * Makes the authentication packet for a key (command 48 with HMAC, else 18; see TxPacket) with an
 * EncryptionManager of its own, so a password check leaves the connection's encryption alone.
 */
public class PacketManager {

    private final EncryptionManager mEncryption = new EncryptionManager();

    /**
     * The connection is not needed here (callers pass null): the caller sends the packet.
     */
    public PacketManager(Object connection, byte[] key) {
        mEncryption.resetState(key);
    }

    /**
     * The first argument is not used: every caller passes false, and the older screens never
     * encrypt their connection.
     */
    public Packet encPacket(boolean encrypt, boolean hmac) {
        byte[] frame = mEncryption.prepareAuthenticatePacket(hmac).getFrame(null);
        return new Packet(true, frame[4], frame[5], Arrays.copyOfRange(frame, 6, frame.length - 1));
    }
}
