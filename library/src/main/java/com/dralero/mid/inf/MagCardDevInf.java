package com.dralero.mid.inf;

import com.dralero.mid.bean.TrackData;

/**
 * getData only has a result after swipeCard has finished a swipe, which swipeCard reports with 0.
 * setTimeout takes seconds and, unlike the other methods, declares no exception.
 */
public interface MagCardDevInf {

    /**
     * Function   磁条卡模块打开
     *
     * @throws Exception
     */
    void open() throws Exception;

    /**
     * Function   取消刷卡
     *
     * @throws Exception
     */
    void cancel() throws Exception;

    /**
     * Function   磁条卡模块关闭
     *
     * @throws Exception
     */
    void close() throws Exception;

    /**
     * Function   等待刷卡
     *
     * @return 刷卡成功返回    0
     * 卡插反返回      3
     * 卡信息读取异常返回  4
     * 异常         -1
     */
    int swipeCard() throws Exception;

    /**
     * Function   获取刷卡信息，必须先调用swipeCard()完成刷卡操作后调用
     *
     * @return 成功     TrackData对象
     * 异常     null
     */
    TrackData getData() throws Exception;

    /**
     * Function  设置刷卡超时时间
     *
     * @param second TimeOut 秒
     */
    void setTimeout(int second);
}
