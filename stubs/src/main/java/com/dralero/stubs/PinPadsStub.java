package com.dralero.stubs;

import com.dralero.stubs.MiddlewareStub.Connection;
import com.dralero.stubs.MiddlewareStub.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the terminal's two PIN pads behind the middleware: the internal pad (device 1) and
 * the external pad (device 0x82). Keys are stored as downloaded, at the index the command names.
 * The PIN block (ISO 9564 format 0: PIN field XOR the 8-byte account field), the MAC (of the XOR
 * of the data's 8-byte blocks) and encryption are 3DES in ECB under the stored key that the
 * command names. The PIN that the simulated user types, or the user's cancel, are settings; a read
 * waits until one is set or the app cancels. The external pad checks each command's
 * authentication code (the jni_midlib stand-in's scheme: CRC-32 of type, data and the last random
 * it gave) and takes the card number and texts XORed with that random.
 */
public class PinPadsStub {
    /** Event ids of this stand-in: the user cancelled, no key at that index, a wrong code. */
    public static final int EVENT_CANCELLED = 14;
    public static final int EVENT_NO_KEY = 0x06;
    public static final int EVENT_BAD_AUTH = 0x07;

    /** The PIN the simulated user types; null while the user has typed nothing. */
    public volatile String pin;
    /** The simulated user presses cancel on the pad. */
    public volatile boolean userCancels;
    public volatile byte[] externalSerial = "EPP0000000012345".getBytes();

    public final Map<Integer, byte[]> internalKeys = new ConcurrentHashMap<>();
    public final Map<Integer, byte[]> externalKeys = new ConcurrentHashMap<>();
    /** The external pad's two display lines. */
    public final String[] externalLines = {"", ""};
    /** The key index of each clear command on the external pad, -1 for a whole group. */
    public final List<Integer> clearedKeys = new CopyOnWriteArrayList<>();
    private final SecureRandom rnd = new SecureRandom();
    private volatile byte[] random = new byte[8];
    private volatile int selectedPik;
    private volatile byte[] held = new byte[0];

    boolean internal(Connection c, Frame f) throws IOException {
        byte[] d = f.data;
        switch (f.method) {
        case 1:
        case 2:
            c.pending = null;
            c.reply(f);
            return true;
        case 9:
            c.reply(f);
            awaitPin(c, f, true);
            return true;
        case 10:
            // 0x01 cancels the read; 0x02 confirms it and gets no reply
            if (d.length > 0 && d[0] == 1) {
                c.pending = null;
                c.reply(f);
            }
            return true;
        case 15:
            byte[] mak = internalKeys.get(d[1] & 0xff);
            int from = 3 + ((d[0] & 1) == 1 ? 8 : 0);
            answer(c, f, mak, mak == null ? null : des3(mak, xorBlocks(Arrays.copyOfRange(d, from, d.length))));
            return true;
        case 16:
            byte[] tdk = internalKeys.get(d[1] & 0xff);
            answer(c, f, tdk, tdk == null ? null : des3(tdk, Arrays.copyOfRange(d, 2, d.length)));
            return true;
        case 19:
            ByteBuffer ver = ByteBuffer.allocate(128);
            ver.put(0, "BOOT-S1.0".getBytes()).put(16, "BOOT-H2.0".getBytes()).put(32, "2026-01-05".getBytes());
            ver.put(64, "APP-S3.1".getBytes()).put(80, "APP-H2.0".getBytes()).put(96, "2026-06-30".getBytes());
            c.reply(f, ver.array());
            return true;
        case 22:
            c.reply(f, nextRandom());
            return true;
        case 24:
            // mode, master index, work index (0xFF: the key is the master), use area, key, check value
            int index = (d[2] & 0xff) == 0xFF ? d[1] & 0xff : d[2] & 0xff;
            internalKeys.put(index, Arrays.copyOfRange(d, 5, d.length - 4));
            c.reply(f);
            return true;
        default:
            return false;
        }
    }

    boolean external(Connection c, Frame f) throws IOException {
        int m = f.method & 0xff;
        byte[] d = f.data;
        byte[] body = new byte[0];
        if (m == 0x86 || m == 0x89 || m == 0x8A || m == 0x8E || m == 0x8F || m == 0x92 || m == 0x93) {
            body = Arrays.copyOfRange(d, 1, d.length - 4);
            byte[] code = authCode(m == 0x86 ? 3 : m == 0x89 ? 2 : 1, body, random);
            if (!Arrays.equals(code, Arrays.copyOfRange(d, d.length - 4, d.length))) {
                c.event(f, EVENT_BAD_AUTH);
                return true;
            }
        }
        switch (m) {
        case 1:
        case 2:
        case 0x82:
        case 0x8D:
            c.pending = null;
            break;
        case 0x85:
            c.reply(f, nextRandom());
            return true;
        case 0x86:
            // master index, mode, part, key
            externalKeys.put(body[0] & 0xff, Arrays.copyOfRange(body, 3, body.length));
            break;
        case 0x89:
            // master index, work index, type, key, use area
            externalKeys.put(body[1] & 0xff, Arrays.copyOfRange(body, 3, body.length - 2));
            break;
        case 0x8A:
            selectedPik = body[0] & 0xff;
            break;
        case 0x8B:
        case 0x8C:
            awaitPin(c, f, false);
            return true;
        case 0x8E:
            externalLines[body[0] & 1] = new String(xor(Arrays.copyOfRange(body, 1, body.length), random),
                    MiddlewareStub.GBK);
            break;
        case 0x8F:
        case 0x92:
            byte[] key = externalKeys.get(body[0] & 0xff);
            byte[] result = key == null ? null : des3(key, m == 0x8F ? xorBlocks(held) : held);
            answer(c, f, key, key == null ? null : Arrays.copyOf(result, result.length + 8));
            return true;
        case 0x91:
            held = Arrays.copyOfRange(d, 3, d.length);
            break;
        case 0x93:
            // a mode 0x80 to 0x82 names one key; others clear a whole group
            int cleared = body.length > 1 ? body[1] & 0xff : -1;
            if (cleared >= 0) {
                externalKeys.remove(cleared);
            }
            clearedKeys.add(cleared);
            break;
        case 0x88:
            ByteBuffer ver = ByteBuffer.allocate(50);
            ver.put("EPP-HW01".getBytes()).put(Arrays.copyOf(externalSerial, 16)).put("EPPID001".getBytes())
                    .put("AX000001".getBytes()).put("01".getBytes()).put("FW-2.1.0".getBytes());
            c.reply(f, ver.array());
            return true;
        default:
            return false;
        }
        c.reply(f);
        return true;
    }

    private static void answer(Connection c, Frame f, byte[] key, byte[] result) throws IOException {
        if (key == null) {
            c.event(f, EVENT_NO_KEY);
        } else {
            c.reply(f, result);
        }
    }

    /**
     * Waits for the simulated user. The internal pad sends an event [0x02, 2, n] per key and then
     * [0x02, 0, 8, PIN block], or [0x02, 1, 0] when the user cancels; the external pad answers the
     * PIN block, or an event when the user cancels.
     */
    private void awaitPin(Connection c, Frame f, boolean internal) {
        c.await(f, () -> pin != null || userCancels, () -> answerPin(c, f, internal));
    }

    private void answerPin(Connection c, Frame f, boolean internal) throws IOException {
        String typed = pin;
        byte[] d = f.data;
        if (userCancels) {
            if (internal) {
                c.reply(f, (byte) 0x02, (byte) 1, (byte) 0);
            } else {
                c.event(f, EVENT_CANCELLED);
            }
            return;
        }
        // internal: key id, mode, min, max, [random if mode bit 0], [account if mode bit 3]
        // external: port, 0, 0x80, min, max, account, texts, both XORed with the random
        int pos = 4 + ((d[1] & 1) == 1 ? 8 : 0);
        byte[] account = internal ? ((d[1] & 8) != 0 ? Arrays.copyOfRange(d, pos, pos + 8) : new byte[8])
                : xor(Arrays.copyOfRange(d, 5, 13), random);
        byte[] key = (internal ? internalKeys : externalKeys).get(internal ? d[0] & 0xff : selectedPik);
        if (key == null) {
            c.event(f, EVENT_NO_KEY);
            return;
        }
        byte[] block = des3(key, xor(pinField(typed), account));
        if (!internal) {
            c.reply(f, block);
            return;
        }
        for (int n = 1; n <= typed.length(); n++) {
            c.reply(f, (byte) 0x02, (byte) 2, (byte) n);
        }
        c.reply(f, ByteBuffer.allocate(11).put((byte) 0x02).put((byte) 0).put((byte) 8).put(block).array());
    }

    private byte[] nextRandom() {
        byte[] r = new byte[8];
        rnd.nextBytes(r);
        random = r;
        return r;
    }

    /** ISO 9564 format 0 PIN field: 0, the length, the digits, F padding. */
    static byte[] pinField(String pin) {
        StringBuilder field = new StringBuilder("0").append(Integer.toHexString(pin.length())).append(pin);
        while (field.length() < 16) {
            field.append('F');
        }
        return MiddlewareStub.unhex(field.toString());
    }

    /** The jni_midlib stand-in's authentication code: CRC-32 of type, data and random. */
    static byte[] authCode(int type, byte[] data, byte[] random) {
        CRC32 crc = new CRC32();
        crc.update(type);
        crc.update(data);
        crc.update(random);
        return ByteBuffer.allocate(4).putInt((int) crc.getValue()).array();
    }

    /** The data XORed with the key, repeated. */
    static byte[] xor(byte[] data, byte[] key) {
        byte[] out = data.clone();
        for (int i = 0; i < out.length; i++) {
            out[i] ^= key[i % key.length];
        }
        return out;
    }

    static byte[] xorBlocks(byte[] data) {
        byte[] block = new byte[8];
        for (int i = 0; i < data.length; i++) {
            block[i % 8] ^= data[i];
        }
        return block;
    }

    /** 3DES ECB under a double- or triple-length key; the data is zero-padded to 8 bytes. */
    static byte[] des3(byte[] key, byte[] data) throws IOException {
        byte[] k = Arrays.copyOf(key, 24);
        if (key.length == 16) {
            System.arraycopy(key, 0, k, 16, 8);
        }
        try {
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
            return cipher.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
