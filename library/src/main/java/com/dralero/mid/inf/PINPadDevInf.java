package com.dralero.mid.inf;

import com.dralero.mid.bean.PINPadUtil;
import com.dralero.mid.util.KeyEventCallBack;

/**
 * This interface used for pin pad security device
 *
 */
public interface PINPadDevInf {

    /**
     * Function   打开密码键盘模块
     *
     * @throws Exception
     */
    void open() throws Exception;

    /**
     * Function  关闭密码键盘模块
     *
     * @throws Exception exception
     */
    void close() throws Exception;

    /**
     * Function  输入密码
     *
     * @param cmd 输入密码需要的参数，在PINPadUtil内
     * @param callback 监听器
     * @throws Exception
     */
    byte[] getPin(PINPadUtil.GetPINCmd cmd, KeyEventCallBack callback)
            throws Exception;

    /**
     * Function   取消输入
     *
     * @throws Exception
     */
    void cancelGetPin() throws Exception;

    /**
     * Function   确认输入
     *
     * @throws Exception
     */
    void confirmGetPin() throws Exception;

    /**
     * Function   获取mac校验值
     *
     * @param  cmd  需要的mac参数，在PINPadUtil内
     * @throws Exception
     */
    byte[] getMac(PINPadUtil.GetMacCmd cmd) throws Exception;

    /**
     * Function   加密数据
     *
     * @param data 数据
     * @throws Exception exception
     */
    byte[] encryptData(byte[] data) throws Exception;

    /**
     * Function   获取键盘版本信息
     *
     * @throws Exception
     */
    PINPadUtil.GetPINPadVersion getPinpadVer() throws Exception;

    /**
     * Function   获取键盘内部生成的8字节随机数
     *
     * @return  8字节随机数
     * @throws Exception
     */
    byte[] getRandom() throws Exception;

    /**
     * Function   下载密钥
     *
     * @param data  密钥数据
     * @throws Exception
     */
    void downloadKEK_WK(byte[] data) throws Exception;

    /**
     * Function  设置输入密码超时时间
     *
     * @param second second
     */
    void setInputTimeOut(int second);
}
