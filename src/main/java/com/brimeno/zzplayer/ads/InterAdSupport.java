package com.brimeno.zzplayer.ads;

import android.app.Activity;

import com.brimeno.portal.client.model.vo.ADConf;

/**
 * 插页广告支持
 *
 */
public interface InterAdSupport {

    /**
     * 根据Application ADConf加载插页广告
     *
     * @param context      上下文
     * @param adConf       广告配置
     * @return 返回true启用该广告
     */
    public boolean loadAd(Activity context, ADConf adConf);

    /**
     * 展示插页广告
     */
    public void showAd();
}
