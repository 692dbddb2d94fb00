package com.dralero.dev.iccard;

import android.content.Context;

import com.dralero.dev.error.DeviceBaseException;
import com.dralero.stubs.SimulatedCard;

/**
 * Stand-in for the V8 terminal SDK's contact card reader: one simulated card. A test inserts or
 * removes it with {@link #cardInserted}. reset powers it and gives its ATR; apdu answers as
 * {@link SimulatedCard} does; halt powers it down.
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
        return SimulatedCard.answer(cmd);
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
}
