/*
 * Feeds a byte stream of TxPacket frames to RxPacket.Reader in seven-byte chunks and checks which
 * packets come out. The stream holds a stray byte, a device-info frame, a frame with a broken
 * checksum, a frame flagged encrypted with its checksum patched to match, and a frame with 300
 * data bytes; only the info frame and the long frame are returned. The first packet is also
 * written to a Parcel and read back to compare its raw bytes.
 */
package com.raldefen.api.connection.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PacketTest {

    private static byte[] frame(int cmd, int param, byte... data) {
        TxPacket packet = new TxPacket((byte) cmd, (byte) param);
        packet.addBytes(data);
        return packet.getFrame(null);
    }

    @Test
    public void framesCutFromAnyChunksSkippingNoiseBadChecksumsAndEncryptedFrames() {
        byte[] damaged = frame(20, 1, (byte) 9);
        // Flipping a bit of the last byte breaks the checksum, so the reader drops this frame.
        damaged[damaged.length - 1] ^= 0x40;
        byte[] encrypted = frame(43, 1, (byte) 7); //flagged encrypted, checksum still right
        encrypted[1] ^= TxPacket.FLAG_ENCRYPTED;
        encrypted[encrypted.length - 1] ^= TxPacket.FLAG_ENCRYPTED;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(0x13); //noise before the first frame
        stream.writeBytes(frame(16, 1, (byte) 1, (byte) 10, (byte) 3, (byte) 0x3F));
        stream.writeBytes(damaged);
        stream.writeBytes(encrypted);
        stream.writeBytes(frame(47, 0, new byte[300])); //longer than 255: two length bytes
        byte[] bytes = stream.toByteArray();

        RxPacket.Reader reader = new RxPacket.Reader();
        List<RxPacket> packets = new ArrayList<>();
        // Seven-byte chunks split frames at arbitrary points, so the reader must carry a partial
        // frame from one add to the next.
        for (int i = 0; i < bytes.length; i += 7) {
            byte[] chunk = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 7));
            packets.addAll(reader.add(chunk, chunk.length));
        }

        assertEquals(2, packets.size());
        // Built from the cmd 16 packet, it reads firmware version 110.
        FirmwareInfo info = new FirmwareInfo(packets.get(0));
        assertEquals(110, info.getFirmwareVersion());
        assertEquals(47, packets.get(1).getCmd());
        assertEquals(300, packets.get(1).getData().length);

        // packets reach the service in a broadcast: they survive a Parcel
        Parcel parcel = Parcel.obtain();
        packets.get(0).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertArrayEquals(packets.get(0).getRawData(), RxPacket.CREATOR.createFromParcel(parcel).getRawData());
    }
}
