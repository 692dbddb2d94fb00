/*
 * Implements the same chip-card interface by delegating each call to an ICCardManager taken from a
 * Context in the constructor. This is why open, close and setTimeout do nothing here. Replies pass
 * through unchanged, without the result-byte stripping that the native-backed version does, and
 * senAsync makes the same call as send.
 */
package com.dralero.mid.imp.socketimp.v8;

import android.content.Context;

import com.dralero.dev.error.DeviceBaseException;
import com.dralero.dev.iccard.ICCardManager;
import com.dralero.mid.exception.DraleroApiException;
import com.dralero.mid.inf.ICCardDevInf;

/**
 * 芯片卡设备socket实现
 */
class ICCardDevSocketImp implements ICCardDevInf {
    private ICCardManager icCardManager;

    public ICCardDevSocketImp(Context context) throws Exception {
        icCardManager = ICCardManager.getManager(context);
    }

    @Override
    public void setTimeout(int time) {
    }

    @Override
    public void open() throws Exception {
    }

    @Override
    public byte[] cardReset() throws Exception {
        return icCardManager.reset();
    }

    @Override
    public byte[] send(byte[] APDU) throws Exception {
        return icCardManager.apdu(APDU);
    }

    @Override
    public void close() throws Exception {
    }

    @Override
    public byte status() throws Exception {
        // The manager's state value is truncated to a byte.
        return (byte) icCardManager.state();
    }

    @Override
    public void halt() throws Exception {
        try {
            icCardManager.halt();
        } catch (DeviceBaseException e) {
            e.printStackTrace();
            // Wraps the manager's error id in the same exception type, with the same first
            // argument 3, that the native-backed halt throws.
            throw new DraleroApiException.IndicationException(3, e.getErrorId());
        }
    }

    public byte[] senAsync(byte[] APDU) throws Exception {
        return icCardManager.apdu(APDU);
    }
}
