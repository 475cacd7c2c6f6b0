/*
 * Simulates a device for tests. Static putInRange, find and clearRange keep the devices the
 * Bluetooth shadows can reach, keyed by MAC. A shadow attaches one Link at a time, calls linkUp
 * when the app listens and feeds bytes to fromApp. fromApp buffers the bytes in rx, cuts out
 * frames that start with 0x55 and pass the XOR checksum, and decrypts flagged frames with the
 * session key. handle then answers each frame from the fields, and send returns replies, status
 * and progress packets through the link. detach ends the session and applies a pending USB restart
 * or nRF version.
 */
package com.raldefen.standin;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import android.os.Handler;
import android.os.Looper;

/**
 * STAND-IN for the RaldeFen device itself (the hardware), test scope only. The app's Bluetooth
 * calls reach it through the shadows in StandInShadows. It answers the app's frames in the wire
 * format of com.raldefen.api.connection.packet.TxPacket from its own state, with its own crypto
 * (JDK AES/HMAC), and hands the HID reports it takes to its UsbHost. A run puts devices in range
 * with putInRange and may change the host's state, the password or the mode, drop the link,
 * refuse attempts or take a device out of range.
 */
public class RaldeFenDevice {

    /**
     * One link to the app (an RFCOMM socket or a GATT connection).
     */
    interface Link {
        void toApp(byte[] bytes);

        void drop();
    }

    public static final int HC = 2; //BT 2.0, STM
    public static final int HM = 3; //BT 4.0, STM
    public static final int NRF = 4; //BT 4.0, nRF

    private static final Map<String, RaldeFenDevice> inRange = new LinkedHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static final String LETTERS = "0123456789bcdefghijklmnoprstuvxBCDEFGHIJKLMNOPRSTUVX";

    public final String mac;
    public final int hardwareType;
    private String name;
    private int version;
    private int features = 0x3F;
    private byte[] password;
    private int usbState = 5;
    private boolean bootloader;
    private boolean validImage = true;
    private int flashKiB;
    private String pin = "1234";
    private byte[] usbDescriptor = filled(18);
    private boolean refuse;
    private boolean refusePages;
    private boolean stalled;
    private int usbRestarts;
    private final UsbHost host = new UsbHost();

    //the link and its session
    private Link link;
    private byte[] sessionKey;
    private boolean rebootOnDisconnect;
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();

    //flashing
    private final byte[] pageBuffer = filled(4096);
    private final Map<Integer, byte[]> pages = new HashMap<>();
    private boolean nrfUpdate;
    private int nextVersion;

    //keygen
    private String generated;
    private int keygenState;

    //the older screens' restore: options, and the LED checks of a secure restore (one a second)
    private static final int RESTORE_STEPS = 3;
    private static final int RESTORE_CHECK = 5; //seconds from one check to the next
    private byte[] restoreOptions = filled(4);
    private int restoreStep; //0: none running
    private int restoreLeds;
    private int restoreSeconds;
    private Handler restoreTimer;

    public RaldeFenDevice(String mac, String name, int hardwareType) {
        this.mac = mac;
        this.name = name;
        this.hardwareType = hardwareType;
        version = (hardwareType == NRF) ? 112 : 110;
        flashKiB = (hardwareType == NRF) ? 160 : 64;
    }

    public static synchronized void putInRange(RaldeFenDevice... devices) {
        for (RaldeFenDevice d : devices) {
            inRange.put(d.mac, d);
        }
    }

    /**
     * Takes the device out of range; its link drops.
     */
    public synchronized void leaveRange() {
        synchronized (RaldeFenDevice.class) {
            inRange.remove(mac);
        }
        dropLink();
    }

    /**
     * Takes every device out of range.
     */
    public static void clearRange() {
        for (RaldeFenDevice d : inRange()) {
            d.leaveRange();
        }
    }

    static synchronized RaldeFenDevice find(String mac) {
        return inRange.get(mac);
    }

    static synchronized List<RaldeFenDevice> inRange() {
        return new ArrayList<>(inRange.values());
    }

    public boolean isBluetoothLE() {
        return hardwareType != HC;
    }

    public synchronized String getName() {
        return name;
    }

    public synchronized int getFirmwareVersion() {
        return version;
    }

    public synchronized RaldeFenDevice setFirmwareVersion(int version) {
        this.version = version;
        return this;
    }

    public synchronized RaldeFenDevice setFeatures(int features) {
        this.features = features;
        return this;
    }

    /**
     * Null removes the password.
     */
    public synchronized RaldeFenDevice setPassword(String password) {
        this.password = (password == null) ? null : md5(password);
        return this;
    }

    public synchronized byte[] getKey() {
        return password;
    }

    public synchronized RaldeFenDevice setBootloader(boolean bootloader) {
        this.bootloader = bootloader;
        return this;
    }

    public synchronized boolean isBootloader() {
        return bootloader;
    }

    public synchronized RaldeFenDevice setFlashKiB(int flashKiB) {
        this.flashKiB = flashKiB;
        return this;
    }

    /**
     * Plugs, unplugs, suspends or resumes the host (RaldeFenManager.USB_*); a linked app gets a
     * status update.
     */
    public synchronized RaldeFenDevice setUsbState(int usbState) {
        if (this.usbState != usbState) {
            this.usbState = usbState;
            if (link != null) {
                sendStatus();
            }
        }
        return this;
    }

    /**
     * A refusing device turns every connection attempt down.
     */
    public synchronized RaldeFenDevice setRefuseConnections(boolean refuse) {
        this.refuse = refuse;
        return this;
    }

    /**
     * A refusing device answers every page write of an update (STM 8, nRF 0x73) with code 0.
     */
    public synchronized RaldeFenDevice setRefusePages(boolean refusePages) {
        this.refusePages = refusePages;
        return this;
    }

    /**
     * A stalled device takes no more data: the app's GATT writes stay unconfirmed.
     */
    public synchronized RaldeFenDevice setStalled(boolean stalled) {
        this.stalled = stalled;
        return this;
    }

    synchronized boolean isStalled() {
        return stalled;
    }

    public synchronized boolean isLinked() {
        return link != null;
    }

    public synchronized String getPin() {
        return pin;
    }

    public synchronized byte[] getUsbDescriptor() {
        return usbDescriptor.clone();
    }

    /**
     * How often the USB HID interface restarted (reboot on disconnect).
     */
    public synchronized int getUsbRestarts() {
        return usbRestarts;
    }

    public UsbHost getHost() {
        return host;
    }

    /**
     * Drops the link as a device going out of reach does.
     */
    public synchronized void dropLink() {
        Link l = link;
        if (l != null) {
            detach(l);
            l.drop();
        }
    }

    //link side, called by the shadows

    synchronized boolean attach(Link l) {
        if (refuse || (link != null)) {
            return false;
        }
        link = l;
        sessionKey = null;
        rebootOnDisconnect = false;
        rx.reset();
        return true;
    }

    /**
     * The app listens now (socket connected, notifications enabled).
     */
    synchronized void linkUp(Link l) {
        if (link == l) {
            sendStatus();
        }
    }

    synchronized void detach(Link l) {
        if (link != l) {
            return;
        }
        link = null;
        sessionKey = null;
        if (rebootOnDisconnect) {
            restartUsb();
        }
        if (nextVersion != 0) { //restart into the new nRF image
            version = nextVersion;
            nextVersion = 0;
            bootloader = false;
        }
    }

    synchronized void fromApp(Link l, byte[] bytes) {
        if (link != l) {
            return;
        }
        rx.write(bytes, 0, bytes.length);
        byte[] b = rx.toByteArray();
        int start = 0;
        while (true) {
            while ((start < b.length) && (b[start] != 0x55)) {
                start++;
            }
            if (b.length - start < 4) {
                break;
            }
            int flags = b[start + 1];
            int length = (b[start + 2] & 0xFF) | ((b[start + 3] & 0xFF) << 8);
            int end = start + 4 + (((flags & 1) != 0) ? 16 + (length + 15) / 16 * 16 : length);
            if (end >= b.length) {
                break;
            }
            byte checksum = 0;
            for (int i = start + 1; i < end; i++) {
                checksum ^= b[i];
            }
            if (checksum == b[end]) {
                frame(flags, length, Arrays.copyOfRange(b, start + 4, end));
                start = end + 1;
            } else {
                start++;
            }
        }
        rx.reset();
        rx.write(b, start, b.length - start);
    }

    //protocol

    private void frame(int flags, int length, byte[] body) {
        boolean encrypted = (flags & 1) != 0;
        if (encrypted) {
            if (sessionKey == null) {
                return; //cannot read it
            }
            byte[] cipher = Arrays.copyOfRange(body, 16, body.length);
            body = Arrays.copyOf(aes(Cipher.DECRYPT_MODE, "AES/CBC/NoPadding", sessionKey, Arrays.copyOf(body, 16), cipher), length);
        }
        if (length < 2) {
            return;
        }
        byte cmd = body[0];
        byte param = body[1];
        byte[] data = Arrays.copyOfRange(body, 2, length);
        if ((cmd == 43) && !encrypted && (password != null)) {
            return; //plain HID reports from an app that should encrypt
        }
        byte[] reply = handle(cmd, param & 0xFF, data);
        if (((flags & 2) != 0) && (reply != null)) {
            send(cmd, reply);
        }
        if (keygenState != 0) { //the keygen reports its new state after the reply
            send((byte) 0x36, bytes(1, keygenState));
            keygenState = 0;
        }
    }

    /**
     * Returns the reply: response code, then data; null for none.
     */
    private byte[] handle(byte cmd, int param, byte[] data) {
        boolean unlocked = (password == null) || (sessionKey != null) || bootloader;
        boolean stm = hardwareType != NRF;
        if (!stm && bootloader) { //the nRF bootloader takes the update commands only
            return ((cmd >= 0x70) && (cmd <= 0x74)) ? nrf(cmd, param, data) : null;
        }
        if (bootloader ? ((cmd < 1) || (cmd > 8)) : ((cmd >= 5) && (cmd <= 8))) {
            return bytes(0); //the bootloader knows commands 1 to 8 only, the firmware none of 5 to 8
        }
        if ((cmd == 21) || (cmd == 32) || (((cmd == 20) || (cmd == 23)) && (param == 3))) {
            return older(cmd, param, data, unlocked);
        }
        switch (cmd) {
            case 1:
                return bytes(1, bootloader ? 'L' : 'B');
            case 3:
                if (!stm || !unlocked) {
                    return bytes(0);
                }
                bootloader = true;
                sessionKey = null;
                return bytes(1);
            case 4:
                if (bootloader) {
                    if (!validImage && !checkImage()) {
                        send((byte) 17, bytes(1));
                        return null;
                    }
                    bootloader = false;
                    sessionKey = null;
                }
                return bytes(1);
            case 5:
                return bytes(1, validImage ? 8 : 0, 0, flashKiB, 1, hardwareType);
            case 6:
                pages.clear();
                validImage = false;
                password = null;
                return bytes(1);
            case 7:
                if ((param > 3) || (data.length != 256)) {
                    return bytes(0);
                }
                System.arraycopy(data, 0, pageBuffer, param * 256, 256);
                return bytes(1);
            case 8:
                if ((param >= flashKiB) || refusePages) {
                    return bytes(0);
                }
                pages.put(param, Arrays.copyOf(pageBuffer, 1024));
                return bytes(1);
            case 16:
                //0x02: the configuration is not locked (a device state apart from the session, which the
                //app reads before it authenticates; this stand-in never locks it)
                int status = ((password != null) ? 1 : 0) | 2 | ((sessionKey != null) ? 4 : 0);
                return bytes(1, version / 100, version % 100, status, features);
            case 18:
            case 48:
                return authenticate(cmd == 48, data);
            case 20:
                if (!unlocked) {
                    return bytes(0);
                }
                if ((param == 1) && (data.length == 16)) {
                    password = Arrays.equals(data, filled(16)) ? null : data;
                    return bytes(1);
                }
                if ((param == 2) && (data.length == 18)) {
                    usbDescriptor = data;
                    return bytes(1);
                }
                return bytes(0);
            case 23:
                if (param != 2) {
                    return bytes(0);
                }
                byte[] reply = Arrays.copyOf(bytes(1, 2, 18), 21);
                System.arraycopy(usbDescriptor, 0, reply, 3, 18);
                return reply;
            case 24:
                String digits = new String(data, StandardCharsets.US_ASCII);
                if (!unlocked || !digits.matches("\\x04[0-9]{4}")) {
                    return bytes(0);
                }
                pin = digits.substring(1);
                return bytes(1);
            case 25:
                if (usbState == 3) {
                    usbState = 5;
                    sendStatus();
                }
                return bytes(1);
            case 28:
                if (!unlocked || (data.length < 2) || (data[0] != data.length - 1)
                        || !new String(data, 1, data.length - 1, StandardCharsets.US_ASCII).matches("[A-Za-z0-9]+")) {
                    return bytes(0); //the Bluetooth module takes letters and digits only
                }
                name = new String(data, 1, data.length - 1, StandardCharsets.US_ASCII);
                return bytes(1);
            case 43:
                takeReports(param, data);
                sendStatus();
                return bytes(1);
            case 49:
                if (param == 5) {
                    rebootOnDisconnect = true;
                }
                return bytes(1);
            case 0x33:
            case 0x34:
            case 0x35:
                return keygen(cmd, param, data, unlocked);
            case 0x70:
            case 0x71:
            case 0x72:
            case 0x73:
            case 0x74:
                return (!stm && unlocked) ? nrf(cmd, param, data) : bytes(0);
            default:
                return bytes(0);
        }
    }

    /**
     * The older screens' commands: restore options (20/3, 23/3; with feature 0x40), restoring the
     * defaults (21/1: at once when simple restore is allowed, else RESTORE_STEPS checks of the
     * host's keyboard LEDs, progress in 22; 21/0 cancels) and refreshing the HID interfaces (32).
     */
    private byte[] older(byte cmd, int param, byte[] data, boolean unlocked) {
        boolean options = (features & 0x40) != 0;
        if (cmd == 20) {
            if (!unlocked || !options || (data.length != 4)) {
                return bytes(0);
            }
            restoreOptions = data;
            return bytes(1);
        }
        if (cmd == 23) {
            byte[] reply = Arrays.copyOf(bytes(1, 3, 4), 7);
            System.arraycopy(restoreOptions, 0, reply, 3, 4);
            return options ? reply : bytes(0);
        }
        if (cmd == 32) {
            restartUsb();
            return bytes(1);
        }
        if (param == 0) {
            restoreStep = 0;
            return bytes(1, 0);
        }
        if ((param != 1) || !Arrays.equals(data, filled(16)) || (restoreStep != 0)) {
            return bytes(0);
        }
        if (restoreOptions[0] != 0x55) {
            restoreDefaults();
            return bytes(1, 1);
        }
        if (usbState != 5) {
            return bytes(0); //no host to show the LEDs
        }
        restoreStep = 1;
        restoreLeds = 0;
        restoreSeconds = 0;
        if (restoreTimer == null) {
            restoreTimer = new Handler(Looper.getMainLooper());
        }
        restoreTimer.removeCallbacksAndMessages(null);
        restoreTimer.post(this::restoreTick);
        return bytes(1, 0);
    }

    private synchronized void restoreTick() {
        if ((restoreStep == 0) || (link == null)) {
            restoreStep = 0;
            return;
        }
        sendStatus();
        if ((restoreLeds != 0) && (restoreSeconds == 0)) { //a check
            boolean ok = host.getLeds() == restoreLeds;
            if (!ok || (restoreStep == RESTORE_STEPS)) {
                if (ok) {
                    restoreDefaults();
                }
                send((byte) 22, bytes(ok ? 1 : 2, restoreStep, RESTORE_STEPS, restoreLeds, 0, 0));
                restoreStep = 0;
                return;
            }
            restoreStep++;
        }
        if (restoreSeconds == 0) { //LEDs for the next check, other than those the host shows
            do {
                restoreLeds = 1 + random.nextInt(7);
            } while (restoreLeds == host.getLeds());
            restoreSeconds = RESTORE_CHECK;
        }
        send((byte) 22, bytes(0, restoreStep, RESTORE_STEPS, restoreLeds, restoreSeconds--, 0));
        restoreTimer.postDelayed(this::restoreTick, 1000);
    }

    private void restoreDefaults() {
        password = null;
        pin = "1234";
        usbDescriptor = filled(18);
        restoreOptions = filled(4);
    }

    private void restartUsb() {
        usbRestarts++;
        host.receive(1, new byte[8]);
        host.receive(2, new byte[4]);
    }

    private byte[] authenticate(boolean hmac, byte[] data) {
        sessionKey = null;
        if (password == null) {
            return bytes(33);
        }
        if ((hmac && ((features & 0x02) == 0)) || (data.length < 32)) {
            return bytes(0);
        }
        byte[] response;
        if (hmac) {
            byte[] nonce = Arrays.copyOf(data, 16);
            if (!MessageDigest.isEqual(hmac('A', nonce), Arrays.copyOfRange(data, 16, 32))) {
                return bytes(32);
            }
            response = hmac('D', nonce);
        } else {
            byte[] challenge = readChallenge(password, data);
            if (challenge == null) {
                return bytes(32);
            }
            for (int i = 0; i < 16; i++) {
                challenge[i] = (byte) ~challenge[i];
            }
            response = aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", password, null, challenge);
        }
        sessionKey = password;
        byte[] reply = new byte[17];
        reply[0] = 1;
        System.arraycopy(response, 0, reply, 1, 16);
        return reply;
    }

    /**
     * IV + AES/CBC(challenge); null unless the challenge's CRC holds, that is unless the app used
     * this key.
     */
    private static byte[] readChallenge(byte[] key, byte[] data) {
        if (data.length < 32) {
            return null;
        }
        byte[] challenge = aes(Cipher.DECRYPT_MODE, "AES/CBC/NoPadding", key, Arrays.copyOf(data, 16), Arrays.copyOfRange(data, 16, 32));
        CRC32 crc = new CRC32();
        crc.update(challenge, 4, 12);
        long value = crc.getValue();
        for (int i = 0; i < 4; i++) {
            if (challenge[i] != (byte) (value >> (24 - 8 * i))) {
                return null;
            }
        }
        return challenge;
    }

    private void takeReports(int hidInterface, byte[] data) {
        int i = 0;
        while (i < data.length) {
            int size = (hidInterface == 1) ? 8 : (hidInterface == 2) ? 4 : reportSize(data[i]);
            if ((size == 0) || (i + size > data.length)) {
                return;
            }
            if (usbState == 5) {
                host.receive(hidInterface, Arrays.copyOfRange(data, i, i + size));
            }
            i += size;
        }
    }

    private static int reportSize(byte reportId) {
        switch (reportId) {
            case 1:
            case 2:
                return 3;
            case 3:
                return 7;
            case 4:
                return 6;
            default:
                return 0;
        }
    }

    private byte[] keygen(byte cmd, int type, byte[] data, boolean unlocked) {
        if (!unlocked || (cmd == 0x35 && generated == null)) {
            return bytes(0x32);
        }
        if (cmd == 0x35) {
            byte[] key = md5(generated);
            if (readChallenge(key, data) == null) {
                return bytes(0x31);
            }
            password = key;
            generated = null;
            return bytes(1);
        }
        if (usbState != 5) {
            return bytes(0x30);
        }
        //generate: a random password, test: the charset in order; either typed with the settings
        String charset = ((type & 0x20) != 0) ? LETTERS : LETTERS.substring(0, 10);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ((type & 0x0F) + 1) * 8; i++) {
            sb.append(charset.charAt((cmd == 0x33) ? random.nextInt(charset.length()) : i % charset.length()));
        }
        if (cmd == 0x33) {
            generated = sb.toString();
        }
        for (int i = 0; i < sb.length(); i++) {
            if ((i > 0) && (i % 4 == 0) && ((type & 0x10) != 0)) {
                typeChar(' ');
            }
            typeChar(sb.charAt(i));
        }
        keygenState = (cmd == 0x33) ? 3 : 4;
        return bytes(1);
    }

    /**
     * One key press and release, US key codes.
     */
    private void typeChar(char c) {
        int modifiers = Character.isUpperCase(c) ? 0x02 : 0;
        int key;
        if (c == ' ') {
            key = 0x2C;
        } else if (c == '0') {
            key = 0x27;
        } else if (Character.isDigit(c)) {
            key = 0x1E + (c - '1');
        } else {
            key = 0x04 + (Character.toLowerCase(c) - 'a');
        }
        host.receive(1, new byte[] {(byte) modifiers, 0, (byte) key, 0, 0, 0, 0, 0});
        host.receive(1, new byte[8]);
    }

    private byte[] nrf(byte cmd, int param, byte[] data) {
        if (cmd == 0x71) {
            nrfUpdate = true;
            pages.clear();
            return bytes(1);
        }
        if (!nrfUpdate) {
            return bytes(0);
        }
        switch (cmd) {
            case 0x72:
                if ((param >= 32) || (data.length != 128)) {
                    return bytes(0);
                }
                System.arraycopy(data, 0, pageBuffer, param * 128, 128);
                return bytes(1);
            case 0x73:
                if ((param >= flashKiB / 4) || refusePages) {
                    return bytes(0);
                }
                pages.put(param, pageBuffer.clone());
                return bytes(1);
            case 0x74:
                int count = (data.length == 8) ? data[2] & 0xFF : 0;
                CRC32 crc = new CRC32();
                for (int page = 0; page < count; page++) {
                    if (!pages.containsKey(page)) {
                        return bytes(0);
                    }
                    crc.update(pages.get(page));
                }
                if ((count == 0) || (crc.getValue() != (readInt(data, 4) & 0xFFFFFFFFL))) {
                    return bytes(0);
                }
                nrfUpdate = false;
                nextVersion = (data[0] & 0xFF) * 100 + (data[1] & 0xFF);
                return bytes(1);
            default:
                return bytes(1);
        }
    }

    /**
     * The STM image: page 4 holds its CRC32 and page count, the image starts at page 8 with 'R',
     * 'F', version major, minor.
     */
    private boolean checkImage() {
        byte[] info = pages.get(4);
        byte[] first = pages.get(8);
        if ((info == null) || (first == null) || (first[0] != 'R') || (first[1] != 'F')) {
            return false;
        }
        int count = (info[4] & 0xFF) | ((info[5] & 0xFF) << 8);
        CRC32 crc = new CRC32();
        for (int page = 8; page < 8 + count; page++) {
            if (!pages.containsKey(page)) {
                return false;
            }
            crc.update(pages.get(page));
        }
        if ((count == 0) || (8 + count > flashKiB) || (crc.getValue() != (readInt(info, 0) & 0xFFFFFFFFL))) {
            return false;
        }
        validImage = true;
        version = (first[2] & 0xFF) * 100 + (first[3] & 0xFF);
        return true;
    }

    private void sendStatus() {
        send((byte) 47, bytes(1, usbState, host.getLeds(), 32, 32, 32));
    }

    /**
     * A packet to the app: cmd, response code and data (reply), framed plain.
     */
    private void send(byte cmd, byte[] reply) {
        if (link == null) {
            return;
        }
        int length = reply.length + 1;
        byte[] frame = new byte[length + 5];
        frame[0] = 0x55;
        frame[2] = (byte) length;
        frame[3] = (byte) (length >> 8);
        frame[4] = cmd;
        System.arraycopy(reply, 0, frame, 5, reply.length);
        for (int i = 1; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        link.toApp(frame);
    }

    private byte[] hmac(char side, byte[] nonce) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(password, "HmacSHA256"));
            mac.update((byte) side);
            return Arrays.copyOf(mac.doFinal(nonce), 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] aes(int mode, String transformation, byte[] key, byte[] iv, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            if (iv == null) {
                cipher.init(mode, new SecretKeySpec(key, "AES"));
            } else {
                cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            }
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] md5(String password) {
        try {
            return MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int readInt(byte[] b, int offset) {
        return (b[offset] & 0xFF) | ((b[offset + 1] & 0xFF) << 8) | ((b[offset + 2] & 0xFF) << 16) | ((b[offset + 3] & 0xFF) << 24);
    }

    private static byte[] filled(int length) {
        byte[] b = new byte[length];
        Arrays.fill(b, (byte) 0xFF);
        return b;
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }
}
