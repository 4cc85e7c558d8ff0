/*
 * Static constants for app folders, thumbnail sizing and store links, plus the mutable shared ad
 * configuration. The static initializer creates adConf with provider 65536. MainApplication's
 * QueryConfTask reads it at runtime and may replace or modify it, so callers should read
 * DeployConf.adConf each time instead of keeping a reference.
 */
package com.brimeno.zzplayer.conf;

import com.brimeno.portal.client.model.vo.ADConf;

/**
 * 应用配置
 *
 */
public final class DeployConf {
    /**
     * 应用数据目录
     */
    public static final String APPDATA_FOLDER = "ZZPlayer/";
    /**
     * 缓存文件
     */
    public static final String CACHE_FOLDER = APPDATA_FOLDER + "ZZCaches/";
    /**
     * 截屏目录
     */
    public static final String SNAPSHOT_FOLDER = APPDATA_FOLDER + "ZZSnapshot/";
    /**
     * 缩略图缓存目录
     */
    public static final String THUMBDATA_FOLDER = APPDATA_FOLDER + ".ZZThumbnails/";
    /**
     * 外部字幕目录
     */
    public static final String SUBTITLES_FOLDER = APPDATA_FOLDER + "ZZSubTitles/";

    /**
     * 转码API授权码
     */
    public static final String TRANS_COMMU_CODE = "YOUR_TRANS_COMMU_CODE";

    /**
     * 应用默认广告配置信息
     */
    public static ADConf adConf;

    /**
     * 缩略图宽度(大图)
     */
    public static final int THUMBNAIL_WIDTH = 128;

    /**
     * 缩略图高度(宽度的百分比)
     */
    public static final int THUMBNAIL_PERCENT = 85;

    /**
     * 最低Vitamio版本
     */
    public static final int MIN_VITAMIO_VERSION = 100;

    /**
     * 应用ID。
     *
     * @return zzplayer
     */
    public static String getAppId() {
        return "zzplayer";
    }

    /**
     * 获取市场应用URL
     *
     * @return url
     */
    public static String getStoreUrl() {
        return "market://details?id=com.brimeno.zzplayer";
    }

    /**
     * 获取下载应用URL
     *
     * @return url
     */
    public static String getShareUrl() {
        return "https://play.google.com/store/apps/details?id=com.brimeno.zzplayer";
    }

    static {
        // Runs on first use of the class. 65536 is the provider value that QueryConfTask checks
        // before it fetches a replacement.
        adConf = new ADConf();
        adConf.setAdProvider(65536);
        adConf.setAdMobKey("YOUR_ADMOB_AD_UNIT_ID");
        adConf.setAdAmazonKey("");
        adConf.setAdBudizzKey("YOUR_BUDIZZ_AD_UNIT_ID");
    }

    /**
     * Not instantiable; every member is static.
     */
    private DeployConf() {

    }
}
