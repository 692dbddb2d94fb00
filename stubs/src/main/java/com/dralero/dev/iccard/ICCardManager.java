package com.dralero.dev.iccard;

import android.content.Context;

import com.dralero.dev.error.DeviceBaseException;

/**
 * Stand-in for the V8 terminal SDK's contact card reader: one simulated card. A test inserts or
 * removes it with {@link #cardInserted}. reset powers it and gives its ATR; a SELECT by name answers
 * an FCI built from the AID sent, any other instruction 6D00; halt powers it down.
 */
public class ICCardManager {
    public static final int ERR_NO_CARD = 0x31;
    public static final int ERR_NOT_POWERED = 0x32;
    public static final byte[] ATR = {0x3B, 0x60, 0x00, 0x00};

    public static boolean cardInserted = true;
    private static final ICCardManager manager = new ICCardManager();
    private boolean powered;

    public static ICCardManager getManager(Context context) {
        return manager;
    }

    public synchronized byte[] reset() throws DeviceBaseException {
        if (!cardInserted) {
            throw new DeviceBaseException(ERR_NO_CARD);
        }
        powered = true;
        return ATR.clone();
    }

    public synchronized byte[] apdu(byte[] cmd) throws DeviceBaseException {
        if (!cardInserted || !powered) {
            throw new DeviceBaseException(cardInserted ? ERR_NOT_POWERED : ERR_NO_CARD);
        }
        return answer(cmd);
    }

    /** 0 no card, 1 card not powered, 2 card powered. */
    public synchronized int state() {
        return !cardInserted ? 0 : powered ? 2 : 1;
    }

    public synchronized void halt() throws DeviceBaseException {
        if (!cardInserted) {
            throw new DeviceBaseException(ERR_NO_CARD);
        }
        powered = false;
    }

    /** SELECT (00 A4 04 00 Lc AID) answers 6F L 84 Lc AID 90 00; other instructions 6D 00. */
    static byte[] answer(byte[] cmd) {
        if (cmd.length < 5 || cmd[1] != (byte) 0xA4) {
            return new byte[] {0x6D, 0x00};
        }
        int lc = Math.min(cmd[4] & 0xff, cmd.length - 5);
        byte[] fci = new byte[lc + 6];
        fci[0] = 0x6F;
        fci[1] = (byte) (lc + 2);
        fci[2] = (byte) 0x84;
        fci[3] = (byte) lc;
        System.arraycopy(cmd, 5, fci, 4, lc);
        fci[lc + 4] = (byte) 0x90;
        return fci;
    }
}
