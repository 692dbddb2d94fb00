/*
 * Provides terminal-level operations over the socket link inherited from AbstractDev. Each request
 * is a CidWireDataHeader with a device id, a method id and an optional payload, sent through
 * sendAndReceiveMessage, and results come from the reply's getData. Reboot goes to the PIN pad
 * device (id 1) as an open, reset, close sequence. The serial number and version queries go to the
 * system device (id 0) and turn the reply bytes into strings. reboot and release close the socket;
 * the two read methods leave it open.
 */
package com.dralero.mid.imp.socketimp;

import com.dralero.mid.inf.TermOperationInf;
import com.dralero.mid.util.HexUtil;

import java.io.ByteArrayOutputStream;

class TermOperationImp extends AbstractDev implements TermOperationInf {
    /**
     * Device and method ids for PIN pad requests; reboot sends them in the order open, reset,
     * close.
     */
    private static final byte IPinPadDevId = 1;// 密码键盘ID号
    private static final byte IPinPadOpenMethodId = 1; // 打开密码键盘接口的方法ID号
    private static final byte IPinPadCloseMethodId = 2;// 关闭密码键盘接口的方法ID号
    private static final byte IPinPadResetA10M3MethodId = 28; // 重启A10M3模组的方法ID号

    /**
     * Ids for the system device; both system queries use device id 0, each with its own method id.
     */
    private static final byte SystemDevId = 0; // 等于0系统的ID号
    private static final byte SystemDevReadStorageLogMethodID = 23;// 读取序列号
    private static final byte SystemDevGetSystemVersionMethodID = 18;// 读取系统版本号

    public TermOperationImp() throws Exception {
    }

    /**
     * Opens the PIN pad, resets the A10M3 module, then closes the pad. closeSocket runs in
     * finally, whichever step fails, and a failure is printed and rethrown.
     */
    public void reboot() throws Exception {
        try {
            sendAndReceiveMessage(new CidWireDataHeader(IPinPadDevId,
                    IPinPadOpenMethodId));
            sendAndReceiveMessage(new CidWireDataHeader(IPinPadDevId,
                    IPinPadResetA10M3MethodId));
            sendAndReceiveMessage(new CidWireDataHeader(IPinPadDevId,
                    IPinPadCloseMethodId));
        } catch (Exception e) {
            e.printStackTrace();//捕获重启异常
            throw e;
        } finally {
            closeSocket();
        }
    }

    /**
     * Sends wbuf as the payload of a system-device request and returns the reply's data, which may
     * be null; readSerialNum checks for that.
     */
    private byte[] readStorageLog(byte[] wbuf) throws Exception {
        CidWireDataHeader ret = sendAndReceiveMessage(new CidWireDataHeader(
                SystemDevId, SystemDevReadStorageLogMethodID, wbuf));
        return ret.getData();
    }

    @Override
    public String readSerialNum() throws Exception {
        // Four-byte request payload, all zero except index 2, which is set to 0x20.
        byte[] wbuf = new byte[0x4];
        wbuf[0x2] = 0x20;
        byte[] reply = readStorageLog(wbuf);
        if (reply == null || reply.length < 0x1)
            return null;

        // Copies reply bytes until the first 0xff byte or 32 bytes, whichever comes first, so a
        // reply starting 'A', 'B', 0xff yields "AB". The bytes are decoded with the platform
        // default charset.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        for (int i = 0; i < 32; i++) {
            if ((reply[i] & 0xff) == 0xff)
                break;
            bout.write(reply[i]);
        }
        return new String(bout.toByteArray());
    }

    /**
     * 读取系统版本号
     */
    private byte[] getSystemVersion() throws Exception {
        CidWireDataHeader ret = sendAndReceiveMessage(new CidWireDataHeader(
                SystemDevId, SystemDevGetSystemVersionMethodID));
        return ret.getData();
    }

    /**
     * Splits the first 12 characters of sysVsn into boot, software and hardware groups of four; a
     * shorter string makes substring throw StringIndexOutOfBoundsException.
     */
    private String formatVersion(String sysVsn) {
        String bootVsn = sysVsn.substring(0, 4);// boot Version
        String softVsn = sysVsn.substring(4, 8);// soft Version
        String hardVsn = sysVsn.substring(8, 12);// hardware Version
        StringBuffer sb = new StringBuffer();
        // Each four-character group abcd is printed as c.d, then a, then .Build and b, so "1203"
        // becomes "0.31.Build2". Only the hardware line has no trailing newline.
        sb.append("Boot版本：").append(bootVsn.substring(2, 3)).append(".").append(// 版本
                bootVsn.substring(3, 4)). // 子版本1
                append(bootVsn.substring(0, 1)). // 子版本2
                append(".Build").append(bootVsn.substring(1, 2)).append("\n"); // Build版本
        sb.append("软件版本：").append(softVsn.substring(2, 3)).append(".").append(// 版本
                softVsn.substring(3, 4)). // 子版本1
                append(softVsn.substring(0, 1)). // 子版本2
                append(".Build").append(softVsn.substring(1, 2)).append("\n"); // Build版本
        sb.append("硬件版本：").append(hardVsn.substring(2, 3)).append(".").append(// 版本
                hardVsn.substring(3, 4)). // 子版本1
                append(hardVsn.substring(0, 1)). // 子版本2
                append(".Build").append(hardVsn.substring(1, 2)); // Build版本
        return sb.toString();
    }

    @Override
    public String readSystemVersion() throws Exception {
        byte[] sbuf = getSystemVersion();
        // Only a null or empty reply returns null; any other reply goes to formatVersion, which
        // needs the hex string to be at least 12 characters long.
        if (sbuf != null && sbuf.length >= 0x1) {
            String dataHex = HexUtil.bcd2str(sbuf);// 二进制转16进制
            return formatVersion(dataHex);
        } else {
            return null;
        }
    }

    @Override
    public void release() throws Exception {
        // Only closes the socket; no release request is sent to the device.
        closeSocket();
    }

}
