package com.raldefen.api;

import com.raldefen.api.connection.packet.TxPacket;

/**
 * The older API's packet: a TxPacket (same wire format) whose first argument says whether the
 * device is to reply. The param defaults to 0; data may be null.
 */
public class Packet extends TxPacket {

    public Packet(boolean requiresResponse, byte cmd) {
        this(requiresResponse, cmd, (byte) 0);
    }

    public Packet(boolean requiresResponse, byte cmd, byte param) {
        super(cmd, param);
        setRequiresReponse(requiresResponse);
    }

    public Packet(boolean requiresResponse, byte cmd, byte param, byte[] data) {
        this(requiresResponse, cmd, param);
        if (data != null) {
            addBytes(data);
        }
    }
}
