package com.bribetec.wssdk.ads

/**
 * 广告监听器
 */
interface AdsListener {

    /**
     * 广告初始化完成
     */
    fun onAdInitialized()

    /**
     * 广告加载成功
     *
     * @param tuId 广告位代码
     */
    fun onAdLoaded(tuId: String)

    /**
     * 广告加载失败
     *
     * @param tuId 广告位代码
     */
    fun onAdLoadFailed(tuId: String)

    /**
     * 广告开始展示
     *
     * @param tuId 广告位代码
     */
    fun onAdShown(tuId: String)

    /**
     * 广告展示失败
     *
     * @param tuId 广告位代码
     */
    fun onAdShowFailed(tuId: String)

    /**
     * 广告展示关闭
     *
     * @param tuId 广告位代码
     */
    fun onAdClosed(tuId: String)

    /**
     * 广告被点击
     *
     * @param tuId 广告位代码
     */
    fun onAdClicked(tuId: String)

    /**
     * 激励广告成功下发
     *
     * @param tuId 广告位代码
     */
    fun onUserRewarded(tuId: String)

    /**
     * 广告回调详细数据
     *
     * @param tuId 广告位代码
     * @param state 回调状态
     * @param detailJson JSON 字符串
     */
    fun onAdCallbackDetail(tuId: String, state: String, detailJson: String) {}
}
