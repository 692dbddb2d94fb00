/*
 * Implements the chip-card device interface on top of the static native functions of ICCardNative,
 * turning their replies into data or exceptions. Synchronous replies start with a result byte,
 * which is stripped when it is zero. The extended path through the instance's operateCardExtend
 * carries its result code at index 1 and data from index 2. A null reply raises
 * DevOperateException, and a nonzero code from devOpen or devClose raises IndicationException.
 */
package com.dralero.mid.imp.socketimp;

import com.dralero.dev_manager.ICCardNative;
import com.dralero.mid.exception.DraleroApiException;
import com.dralero.mid.inf.ICCardDevInf;

/**
 * 芯片卡设备socket实现
 */
class ICCardDevSocketImp extends AbstractDev implements ICCardDevInf {
    /**
     * Each device object makes its own ICCardNative, whose handler binds to the constructing
     * thread's looper; the semaphores it uses are static, so extended calls stay serialised across
     * objects.
     */
    private ICCardNative inative = new ICCardNative();

    public ICCardDevSocketImp() throws Exception {
    }

    /**
     * Does nothing; the extended wrappers use their fixed 60-second limit.
     */
    @Override
    public void setTimeout(int time) {
    }

    @Override
    public void open() throws Exception {
        int ret = ICCardNative.devOpen();
        if (ret != 0) {
            throw new DraleroApiException.IndicationException();
        }
    }

    @Override
    public byte[] cardReset() throws Exception {
        // For example, the reply {0, 0x3B, 0x68} gives {0x3B, 0x68}; a nonzero first byte gives
        // null instead of an exception.
        byte[] rp = ICCardNative.resetCard();
        checkResponse(rp);
        if (rp != null && rp[0] == 0) {
            byte[] data = new byte[rp.length - 1];
            System.arraycopy(rp, 1, data, 0, data.length);

            return data;
        } else {
            return null;
        }
    }

    @Override
    public byte[] send(byte[] APDU) throws Exception {
        byte[] rp = ICCardNative.operateCard(APDU);
        checkResponse(rp);
        if (rp != null && rp[0] == 0) {
            byte[] data = new byte[rp.length - 1];
            System.arraycopy(rp, 1, data, 0, data.length);

            return data;
        } else {
            return null;
        }
    }

    @Override
    public void close() throws Exception {
        int ret = ICCardNative.devClose();
        if (ret != 0) {
            throw new DraleroApiException.IndicationException();
        }
    }

    @Override
    public byte status() throws Exception {
        return (byte) ICCardNative.checkCard();
    }

    @Override
    public void halt() throws Exception {
        // Only a null reply counts as success; otherwise the first reply byte becomes the
        // exception's error id.
        byte[] res = ICCardNative.doCmdSync(9, null);

        if (res != null) {
            throw new DraleroApiException.IndicationException(3, res[0]);
        }
    }

    /**
     * A null reply means the reader gave no answer.
     */
    private void checkResponse(byte[] rp) throws Exception {
        if (rp == null) {
            throw new DraleroApiException.DevOperateException();
        }
    }

    /**
     * A null from the wrapper, whether from a busy slot, a timeout or a refused native call,
     * becomes DevOperateException; for example, {x, 0, 0x90, 0x00} gives {0x90, 0x00}.
     */
    public byte[] senAsync(byte[] APDU) throws Exception {
        // rp[1] is the result code (0 means success); the returned data starts at rp[2]
        byte[] rp = inative.operateCardExtend(APDU);
        checkResponse(rp);
        if (rp[1] != 0) {
            throw new DraleroApiException.IndicationException();
        }
        if (rp != null && rp[1] == 0) {
            byte[] data = new byte[rp.length - 2];
            System.arraycopy(rp, 2, data, 0, data.length);

            return data;
        } else {
            return null;
        }
    }
}
