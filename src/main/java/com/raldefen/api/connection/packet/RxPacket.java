package com.raldefen.api.connection.packet;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A packet from the device: cmd, response code, data (wire format in TxPacket).
 */
public class RxPacket implements Parcelable {

    private final byte[] raw;

    public RxPacket(byte[] raw) {
        this.raw = raw.clone();
    }

    public byte getCmd() {
        return raw[0];
    }

    public byte getRespCode() {
        return raw[1];
    }

    /**
     * The data after cmd and response code.
     */
    public byte[] getData() {
        return Arrays.copyOfRange(raw, 2, raw.length);
    }

    /**
     * The whole packet as received: cmd, response code, data.
     */
    public byte[] getRawData() {
        return raw.clone();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(raw);
    }

    public static final Creator<RxPacket> CREATOR = new Creator<RxPacket>() {
        @Override
        public RxPacket createFromParcel(Parcel in) {
            return new RxPacket(in.createByteArray());
        }

        @Override
        public RxPacket[] newArray(int size) {
            return new RxPacket[size];
        }
    };

    /**
     * Collects the bytes the device sends, in chunks of any size, and cuts them into packets.
     * Bytes before a frame start and frames with a wrong checksum are dropped.
     */
    public static class Reader {
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        public List<RxPacket> add(byte[] bytes, int length) {
            pending.write(bytes, 0, length);
            List<RxPacket> packets = new ArrayList<>();
            byte[] buffer = pending.toByteArray();
            int start = 0;
            while (start < buffer.length) {
                if (buffer[start] != TxPacket.FRAME_START) {
                    start++;
                    continue;
                }
                if (buffer.length - start < 4) {
                    break;
                }
                int bodyLength = (buffer[start + 2] & 0xFF) | ((buffer[start + 3] & 0xFF) << 8);
                int end = start + 4 + bodyLength;
                if (end >= buffer.length) {
                    break;
                }
                byte checksum = 0;
                for (int i = start + 1; i < end; i++) {
                    checksum ^= buffer[i];
                }
                if ((checksum == buffer[end]) && (bodyLength >= 2) && ((buffer[start + 1] & TxPacket.FLAG_ENCRYPTED) == 0)) {
                    packets.add(new RxPacket(Arrays.copyOfRange(buffer, start + 4, end)));
                    start = end + 1;
                } else {
                    start++;
                }
            }
            pending.reset();
            pending.write(buffer, start, buffer.length - start);
            return packets;
        }
    }
}
