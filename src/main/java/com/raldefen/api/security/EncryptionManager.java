package com.raldefen.api.security;

import com.raldefen.api.connection.packet.RxPacket;
import com.raldefen.api.connection.packet.TxPacket;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 with the 16-byte device key: the challenge and response of authentication (commands 18
 * and 48, described in TxPacket) and the encryption of packets once authenticated.
 */
public class EncryptionManager {

    private static final SecureRandom random = new SecureRandom();

    private byte[] key;
    private byte[] iv;
    private byte[] challenge;
    private boolean hmac;

    /**
     * The device key for a password: its MD5 digest.
     */
    public static byte[] getMD5(String password) {
        try {
            return MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] randomData(int length) {
        byte[] data = new byte[length];
        random.nextBytes(data);
        return data;
    }

    /**
     * Starts over with the given key and a new IV.
     */
    public void resetState(byte[] key) {
        this.key = key.clone();
        iv = randomData(16);
        challenge = null;
    }

    public byte[] getIV() {
        return iv.clone();
    }

    /**
     * AES/CBC from the current IV, the data padded with zeros to whole blocks. The last cipher
     * block becomes the next IV.
     */
    public byte[] encrypt(byte[] data) {
        byte[] padded = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] result = cipher.doFinal(padded);
            iv = Arrays.copyOfRange(result, result.length - 16, result.length);
            return result;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Command 48 (HMAC) or 18 with a new challenge for the device.
     */
    public TxPacket prepareAuthenticatePacket(boolean hmac) {
        this.hmac = hmac;
        challenge = randomData(16);
        TxPacket packet;
        if (hmac) {
            packet = new TxPacket((byte) 48, (byte) 0);
            packet.addBytes(challenge);
            packet.addBytes(hmac('A'));
        } else {
            CRC32 crc32 = new CRC32();
            crc32.update(challenge, 4, 12);
            long crcValue = crc32.getValue();
            for (int i = 0; i < 4; i++) {
                challenge[i] = (byte) (crcValue >> (24 - 8 * i));
            }
            packet = new TxPacket((byte) 18, (byte) 0);
            packet.addBytes(getIV());
            packet.addBytes(encrypt(challenge));
        }
        packet.setRequiresReponse(true);
        return packet;
    }

    /**
     * True when the device's answer proves that it holds the same key.
     */
    public boolean verifyAuthenticationResponsePacket(RxPacket packet) {
        if (challenge == null) {
            return false;
        }
        byte[] expected;
        if (hmac) {
            expected = hmac('D');
        } else {
            byte[] inverted = new byte[16];
            for (int i = 0; i < 16; i++) {
                inverted[i] = (byte) ~challenge[i];
            }
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
                expected = cipher.doFinal(inverted);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        byte[] data = packet.getData();
        return (data.length >= 16) && MessageDigest.isEqual(expected, Arrays.copyOf(data, 16));
    }

    private byte[] hmac(char side) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            mac.update((byte) side);
            return Arrays.copyOf(mac.doFinal(challenge), 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
