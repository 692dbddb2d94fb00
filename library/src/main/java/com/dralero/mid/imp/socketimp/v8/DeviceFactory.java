/*
 * Static factory methods, one per device interface, with no shared state. getICCardDev builds a
 * new ICCardDevSocketImp of this package around the given Context. Every other method ignores its
 * arguments and throws a plain java.lang.Exception with the message "UNSUPPORT". A caller can
 * therefore tell an unsupported device apart only by catching Exception and reading the message,
 * not by the exception's type. Nothing is cached, so each successful call creates a fresh wrapper
 * object.
 */
package com.dralero.mid.imp.socketimp.v8;

import android.content.Context;

import com.dralero.mid.inf.ExternalPINPadInf;
import com.dralero.mid.inf.ICCard2DevInf;
import com.dralero.mid.inf.ICCardDevInf;
import com.dralero.mid.inf.ICCardFinancialAppCmdInf;
import com.dralero.mid.inf.ICCardFinancialKernelCmdInf;
import com.dralero.mid.inf.ICCardLoadToKernelRequstCmdInf;
import com.dralero.mid.inf.IdCardReader;
import com.dralero.mid.inf.KeyEventInf;
import com.dralero.mid.inf.MEM1608CardDevInf;
import com.dralero.mid.inf.MEMAT24C02CardDevInf;
import com.dralero.mid.inf.MEMCard2DevInf;
import com.dralero.mid.inf.MEMCardDevInf;
import com.dralero.mid.inf.MagCardDevInf;
import com.dralero.mid.inf.MifareDevInf;
import com.dralero.mid.inf.PINPadDevInf;
import com.dralero.mid.inf.PINPadGlobalNorKeyUtilInf;
import com.dralero.mid.inf.PSAMDevinf;
import com.dralero.mid.inf.PrinterDevInf;
import com.dralero.mid.inf.RFIDDevInf;
import com.dralero.mid.inf.ScreenTouchListener;
import com.dralero.mid.inf.SystemDevInf;
import com.dralero.mid.inf.UsbSerialPortInf;

/**
 * Version 2 (V8 terminal) factory. Only the contact IC card has a V8 implementation in this
 * program; every other device fails with "UNSUPPORT".
 */
public class DeviceFactory {

    /**
     * The wrapper's constructor calls ICCardManager.getManager(context) and lets any exception
     * from it propagate out of this method. The returned object's open and close do nothing, so
     * callers need not pair them around reset and send.
     */
    public static ICCardDevInf getICCardDev(Context context) throws Exception {
        return new ICCardDevSocketImp(context);
    }

    public static ExternalPINPadInf getExternalPINPadDev(Context context) throws Exception {
        // The exception is thrown before the Context is used, so a null Context gives the same
        // result as a valid one.
        throw new Exception("UNSUPPORT");
    }

    public static ICCard2DevInf getICCard2Dev(Context context) throws Exception {
        throw new Exception("UNSUPPORT");
    }

    public static ICCardFinancialAppCmdInf getICCardFinancialAppDev(Context context) throws Exception {
        throw new Exception("UNSUPPORT");
    }

    /**
     * Like the financial app getter above, this throws before touching its Context.
     */
    public static ICCardFinancialKernelCmdInf getICCardFinancialKernelDev(Context context) throws Exception {
        throw new Exception("UNSUPPORT");
    }

    public static ICCardLoadToKernelRequstCmdInf getICCardLoadToKernelRequstCmdInf(Context context) throws Exception {
        throw new Exception("UNSUPPORT");
    }

    public static IdCardReader getIdCardDev(Context context) throws Exception {
        throw new Exception("UNSUPPORT");
    }

    public static KeyEventInf getKeyEventInf(Context context) throws Exception {
        throw new Exception("UNSUPPORT");
    }

    public static MEM1608CardDevInf getMEM1608CardDev(Context context) throws Exception {
        throw new Exception("UNSUPPORT");
    }

    /**
     * Returns MEMCard2DevInf, the same type as getVicMEM2CardDev below, and fails the same way.
     */
    public static MEMCard2DevInf getMEM2CardDev(Context context) throws Exception {
        throw new Exception("UNSUPPORT");
    }

    public static MEMAT24C02CardDevInf getMEMAT24C02CardDev(Context context) throws Exception {
        throw new Exception("UNSUPPORT");
    }

    public static MEMCardDevInf getMEMCardDev(Context context) throws Exception {
        throw new Exception("UNSUPPORT");
    }

    public static MagCardDevInf getMagCardDev(Context context) throws Exception {
        throw new Exception("UNSUPPORT");
    }

    public static MifareDevInf getMifrareDev(Context context) throws Exception {
        throw new Exception("UNSUPPORT");
    }

    public static PINPadDevInf getPINPadDev(Context context) throws Exception {
        throw new Exception("UNSUPPORT");
    }

    /**
     * This is the only getter that takes no Context, yet it still throws the same message.
     */
    public static PINPadGlobalNorKeyUtilInf getPINPadGlobalNkeyUtil() throws Exception {
        throw new Exception("UNSUPPORT");
    }

    /**
     * PSAMDevID is not examined, so every id, valid or not, ends in the same exception.
     */
    public static PSAMDevinf getPSAMCardDev(Context context, byte PSAMDevID) throws Exception {
        throw new Exception("UNSUPPORT");
    }

    public static PrinterDevInf getPrinterDev(Context context) throws Exception {
        throw new Exception("UNSUPPORT");
    }

    public static RFIDDevInf getRFIDDev(Context context) throws Exception {
        throw new Exception("UNSUPPORT");
    }

    public static ScreenTouchListener getScreenTouchListener(Context context) throws Exception {
        throw new Exception("UNSUPPORT");
    }

    public static SystemDevInf getSystemDev(Context context) throws Exception {
        throw new Exception("UNSUPPORT");
    }

    /**
     * portNo is not checked either, and no port is opened.
     */
    public static UsbSerialPortInf getUsbSerialPort(Context context, int portNo) throws Exception {
        throw new Exception("UNSUPPORT");
    }

    /**
     * The Vic getters reuse the memory-card return types of the plain getters above and fail in
     * the same way.
     */
    public static MEM1608CardDevInf getVicMEM1608CardDev(Context context) throws Exception {
        throw new Exception("UNSUPPORT");
    }

    public static MEMCard2DevInf getVicMEM2CardDev(Context context) throws Exception {
        throw new Exception("UNSUPPORT");
    }

    public static MEMAT24C02CardDevInf getVicMEMAT24C02CardDev(Context context) throws Exception {
        throw new Exception("UNSUPPORT");
    }

    public static MEMCardDevInf getVicMEMCardDev(Context context) throws Exception {
        throw new Exception("UNSUPPORT");
    }
}
