package com.brimeno.zzplayer;

/**
 * 广告配置变化监听器
 *
 */
public interface MainApplication$AdConfChangedListener {

    /**
     * 刷新广告配置信息
     */
    public void onAdConfRefreshed();
}
