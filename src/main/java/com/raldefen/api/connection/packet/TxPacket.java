package com.raldefen.api.connection.packet;

import com.raldefen.api.security.EncryptionManager;

import java.io.ByteArrayOutputStream;

/**
 * A packet for the device. This comment is the one description of the wire format; the device
 * and RxPacket follow it.
 *
 * <pre>
 * Frame, both directions:
 *   0x55 | flags | length (2 bytes, LSB first) | body | checksum
 *   flags     0x01 body encrypted (app to device only), 0x02 reply requested
 *   length    length of the plain body
 *   body      cmd, param (to the device) or response code (from the device), data
 *             encrypted: IV (16 bytes) + AES-128/CBC(key, IV, plain body padded with 0x00 to
 *             whole 16-byte blocks)
 *   checksum  XOR of every byte from flags to the end of the body
 *
 * The device answers a frame that requests a reply with a packet of the same cmd, whose second
 * byte is the response code (1 = OK) and whose data (RxPacket.getData) follows; a frame that
 * requests none gets no answer. Once authenticated, every frame to a password-protected device is
 * encrypted with the device key; the device ignores plain HID reports then. Authentication frames
 * (18, 48) travel plain even then: they start a new session, whose key the device uses from then on.
 *
 * cmd   param   data to the device                    reply data
 * 1     0       -                                     [0] 'B' (66) firmware runs, 'L' (76) bootloader runs
 * 3     0       - (start the bootloader)              -
 * 4     0       - (start the firmware; from the bootloader only with a valid image, else 17)
 * 5     0       - (bootloader info)                   [0] flags, 0x08 valid firmware present, [1] reset
 *                                                     source, [2] flash pages (1 KiB) up to the image end,
 *                                                     [3] bootloader version, [4] hardware version
 * 6     1       - (erase the image; clears the password too)
 * 7     0..3    256 bytes, one quarter of the 1 KiB page buffer
 * 8     page    - (program the page buffer; page 4 holds the image CRC32 and page count, both
 *               LSB first; the image starts at page 8 with 'R', 'F', version major, minor)
 * 16    0       - (firmware info)                     see FirmwareInfo
 * 18    0       IV + AES/CBC(challenge)               1: AES/ECB(key, inverted challenge);
 *                                                     32 wrong key; 33 no password set
 * 48    0       nonce (16) + HMAC-SHA256(key, 'A' + nonce), first 16 bytes
 *                                                     1: HMAC-SHA256(key, 'D' + nonce), first 16 bytes
 *               challenge: 16 bytes, CRC32 (big endian) of bytes 4..15 in bytes 0..3
 * 20    1       16-byte key, 16 x 0xFF for none       -
 * 20    2       18-byte USB descriptor, 18 x 0xFF for the defaults
 * 20    3       4 restore option bytes: [0] 0x55 simple restore not allowed, else 0xFF; [1..3] 0xFF
 * 21    1       16 x 0xFF (start restoring the defaults)
 *                                                     [0] 1 restored at once (simple restore),
 *                                                     0 started: progress comes in command 22
 * 21    0       - (cancel the restore)                [0] 0
 * 23    2       -                                     [0] 2, [1] 18, the 18 descriptor bytes
 * 23    3       -                                     [0] 3, [1] 4, the 4 restore option bytes
 * 24    0       4, four ASCII digits (BT PIN)         -
 * 25    0       - (resume the USB host)               -
 * 28    0       length, ASCII name (BT name)          -
 * 32    0       - (refresh the HID interfaces)        -
 * 43    iface   HID reports for that interface (RaldeFenManager.HID_INTERFACE_*), each whole:
 *               keyboard 8 bytes, mouse 4 bytes, consumer interface report id then its report
 *               (consumer and system 3 bytes, gamepad 7, touch screen 6; sizes with the report id)
 * 49    4       - (authentication done, no reply)
 * 49    5       - (reboot on disconnect: restart the USB HID interface when this link drops, so
 *               that nothing stays pressed on the host; no reply)
 * 0x33  type    - (keygen: generate a password and type it to the host)    -, later 0x36 [3];
 *                                                     0x30 host not ready
 *               type: bits 0-3 length index (length (index + 1) * 8), 0x10 spaces between groups
 *               of 4 when typed, 0x20 letters too ("0123456789bcdefghijklmnoprstuvxBCDEFGHIJKLMNOPRSTUVX",
 *               else digits), 0x40 / 0x80 typing method
 * 0x34  type    - (keygen: type a test text of that length and charset)  -, later 0x36 [4]
 * 0x35  0       IV + AES/CBC(challenge with the key of the typed password, spaces left out)
 *                                                     1 OK (the device takes that password),
 *                                                     0x31 invalid key, 0x32 invalid state
 * 0x70  0x21    - (nRF: prepare)
 * 0x71  0       - (nRF: begin)                        -
 * 0x72  0..31   128 bytes of the 4 KiB page buffer
 * 0x73  page    - (nRF: program the page buffer)
 * 0x74  0x37    8-byte header: version major, minor, page count, 0, CRC32 of the pages LSB first
 *               (page count x 4 KiB, the last page padded with 0xFF); the device runs the image
 *               from its next start (when the link drops)
 *
 * From the device, unsolicited:
 * 17    safe mode (the bootloader runs)
 * 22    restore progress; response code: 0 running, 1 done, else failed. Data: [0] step, [1] steps
 *       in all, [2] keyboard LEDs the host is to show at the next check (1 Num, 2 Caps, 4 Scroll
 *       Lock), [3] seconds to that check, [4] 0
 * 30    error
 * 47    status: [0] USB state, [1] keyboard LEDs, [2] [3] [4] free report slots for the
 *       keyboard, mouse and consumer interfaces; sent when the link comes up (socket connected,
 *       GATT notifications enabled), when the host's state changes and after HID reports
 * 0x36  keygen state: [0] state
 * </pre>
 */
public class TxPacket {

    static final byte FRAME_START = 0x55;
    static final byte FLAG_ENCRYPTED = 0x01;
    static final byte FLAG_RESPONSE = 0x02;

    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private boolean requiresResponse;

    public TxPacket(byte cmd, byte param) {
        body.write(cmd);
        body.write(param);
    }

    /**
     * A packet from raw body bytes (cmd, param, data), as other apps send them over IPC.
     */
    public TxPacket(boolean requiresResponse, byte[] rawPacket) {
        this.requiresResponse = requiresResponse;
        addBytes(rawPacket);
    }

    public void setRequiresReponse(boolean requiresResponse) {
        this.requiresResponse = requiresResponse;
    }

    public void addByte(byte b) {
        body.write(b);
    }

    /**
     * Copies the bytes, so the caller may reuse the array.
     */
    public void addBytes(byte[] bytes) {
        body.write(bytes, 0, bytes.length);
    }

    public byte getCmd() {
        return body.toByteArray()[0];
    }

    /**
     * The frame for this packet, encrypted when an encryption manager is given.
     */
    public byte[] getFrame(EncryptionManager encryption) {
        byte[] plain = body.toByteArray();
        byte flags = requiresResponse ? FLAG_RESPONSE : 0;
        ByteArrayOutputStream frameBody = new ByteArrayOutputStream();
        if (encryption != null) {
            flags |= FLAG_ENCRYPTED;
            frameBody.write(encryption.getIV(), 0, 16);
            byte[] cipher = encryption.encrypt(plain);
            frameBody.write(cipher, 0, cipher.length);
        } else {
            frameBody.write(plain, 0, plain.length);
        }
        byte[] bytes = frameBody.toByteArray();
        byte[] frame = new byte[bytes.length + 5];
        frame[0] = FRAME_START;
        frame[1] = flags;
        frame[2] = (byte) plain.length;
        frame[3] = (byte) (plain.length >> 8);
        System.arraycopy(bytes, 0, frame, 4, bytes.length);
        byte checksum = 0;
        for (int i = 1; i < frame.length - 1; i++) {
            checksum ^= frame[i];
        }
        frame[frame.length - 1] = checksum;
        return frame;
    }
}
