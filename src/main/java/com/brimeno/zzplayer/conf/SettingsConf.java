package com.brimeno.zzplayer.conf;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 偏好设置
 *
 */
public final class SettingsConf {

    /**
     * 从设置记录播放位置并使用
     */
    public static final String RESTORE_POS_OPTION_YES = "yes";
    /**
     * 从设置记录播放位置并询问
     */
    public static final String RESTORE_POS_OPTION_ASK = "ask";
    /**
     * 从设置记录播放位置并第一次使用
     */
    public static final String RESTORE_POS_OPTION_FIRST = "first";
    /**
     * 从设置记录播放位置并禁止使用
     */
    public static final String RESTORE_POS_OPTION_NO = "no";

    /**
     * 使用RGB565色彩显示
     */
    public static final String VIDEO_CHROME_RGB565 = "RGB565";
    /**
     * 使用RGBA_888色彩显示
     */
    public static final String VIDEO_CHROM_RGBA888 = "RGBA_888";

    /**
     * 视频质量倾向高
     */
    public static final String VIDEO_QUALITY_HIGH = "high";
    /**
     * 视频质量倾向中
     */
    public static final String VIDEO_QUALITY_MEDIUM = "medium";
    /**
     * 视频质量倾向低
     */
    public static final String VIDEO_QUALITY_LOW = "low";

    /**
     * YouTube首选清晰度高
     */
    public static final String YTB_QUALITY_HIGH = "high";
    /**
     * YouTube首选清晰度中
     */
    public static final String YTB_QUALITY_MEDIUM = "medium";
    /**
     * YouTube首选清晰度低
     */
    public static final String YTB_QUALITY_LOW = "low";

    /**
     * 偏好设置
     */
    private SharedPreferences preferences;

    /**
     * 构造方法
     *
     * @param context 上下文
     */
    public SettingsConf(Context context) {
        this.preferences = context.getSharedPreferences(context.getPackageName() + "_preferences",
                Context.MODE_MULTI_PROCESS);
    }

    /**
     * 获取最后播放的视频。
     *
     * @return 最后播放的视频
     */
    public String getLastVideo() {
        return preferences.getString("last_video", "");
    }

    /**
     * 获取重新启动点。
     *
     * @return default {@link #RESTORE_POS_OPTION_ASK}.
     */
    public String getRestorePos() {
        return preferences.getString("restore_pos", RESTORE_POS_OPTION_ASK);
    }

    /**
     * 获取视频色彩格式。
     *
     * @return default {@link #VIDEO_CHROME_RGB565}.
     */
    public String getVideoChrome() {
        return preferences.getString("video_chrome", VIDEO_CHROME_RGB565);
    }

    /**
     * 获取视频质量。
     *
     * @return default {@link #VIDEO_QUALITY_LOW}.
     */
    public String getVideoQuality() {
        return preferences.getString("video_quality", VIDEO_QUALITY_LOW);
    }

    /**
     * 获取YouTube质量。
     *
     * @return default {@link #YTB_QUALITY_HIGH}.
     */
    public String getYtbQuality() {
        return preferences.getString("ytb_quality", YTB_QUALITY_HIGH);
    }

    /**
     * 获取YouTube质量的索引值。
     *
     * @return the formats position
     */
    public int getYtbQualityIndex() {
        String quality = getYtbQuality();
        return YTB_QUALITY_HIGH.equals(quality) ? 0
                : YTB_QUALITY_MEDIUM.equals(quality) ? 1
                : YTB_QUALITY_LOW.equals(quality) ? 2 : -1;
    }

    /**
     * @return default is false
     */
    public boolean isCacheOnlineVideos() {
        return preferences.getBoolean("cache_online_videos", false);
    }

    /**
     * @return default is true
     */
    public boolean isDeInterlace() {
        return preferences.getBoolean("deinterlace", true);
    }

    /**
     * @return default is true
     */
    public boolean isExternalSubtitle() {
        return preferences.getBoolean("external_subtitle", true);
    }

    /**
     * @return default is true
     */
    public boolean isIgnorNoMedia() {
        return preferences.getBoolean("ignore_nomedia", true);
    }

    /**
     * @return default is true
     */
    public boolean isIgnoreNoMedia() {
        return preferences.getBoolean("ignore_nomedia", true);
    }

    /**
     * @return default is true
     */
    public boolean isInstantSeeking() {
        return preferences.getBoolean("instant_seeking", true);
    }

    /**
     * @return default is false
     */
    public boolean isPreferHW() {
        return preferences.getBoolean("prefer_hw", false);
    }

    /**
     * @return default is true
     */
    public boolean isSearchDirFirst() {
        return preferences.getBoolean("search_dir_first", true);
    }

    /**
     * @return default is true
     */
    public boolean isShowHWError() {
        return preferences.getBoolean("show_hwerror", true);
    }

    /**
     * @return default is true
     */
    public boolean isShowInterAds() {
        return preferences.getBoolean("show_interads", true);
    }

    /**
     * @return default is false
     */
    public boolean isShowStatusBar() {
        return preferences.getBoolean("show_statusbar", false);
    }

    /**
     * 清空偏好设置。
     */
    public void loadDefault() {
        preferences.edit().clear().commit();
    }

    /**
     * 设置是否缓存在线视频。
     *
     * @param cacheOnlineVideos 是否缓存在线视频
     * @return this
     */
    public SettingsConf setCacheOnlineVideos(boolean cacheOnlineVideos) {
        preferences.edit().putBoolean("cache_online_videos", cacheOnlineVideos).commit();
        return this;
    }

    /**
     * 设置是否对视频执行反隔行扫描。
     *
     * @param deInterlace 是否需要反隔行扫描
     * @return this
     */
    public SettingsConf setDeInterlace(boolean deInterlace) {
        preferences.edit().putBoolean("deinterlace", deInterlace).commit();
        return this;
    }

    /**
     * 设置是否加载外部字幕文件。
     *
     * @param enableExternalSubtitle 启用外部字幕
     * @return this
     */
    public SettingsConf setExternalSubtitle(boolean enableExternalSubtitle) {
        preferences.edit().putBoolean("external_subtitle", enableExternalSubtitle).commit();
        return this;
    }

    /**
     * 是否忽略包含.nomedia的文件夹
     *
     * @param ignore 为true时，忽略
     * @return this
     */
    public SettingsConf setIgnorNoMedia(boolean ignore) {
        preferences.edit().putBoolean("ignore_nomedia", ignore).commit();
        return this;
    }

    /**
     * @param ignoreNoMedia ignore
     * @return this
     * @see #setIgnorNoMedia(boolean)
     */
    public SettingsConf setIgnoreNoMedia(boolean ignoreNoMedia) {
        preferences.edit().putBoolean("ignore_nomedia", ignoreNoMedia).commit();
        return this;
    }

    /**
     * 设置是否启用即时拖动定位
     *
     * @param instantSeeking instantSeeking
     * @return this
     */
    public SettingsConf setInstantSeeking(boolean instantSeeking) {
        preferences.edit().putBoolean("instant_seeking", instantSeeking).commit();
        return this;
    }

    /**
     * 设置最后播放的视频。
     *
     * @param lastVideo 最后播放的视频
     * @return this
     */
    public SettingsConf setLastVideo(String lastVideo) {
        preferences.edit().putString("last_video", lastVideo).commit();
        return this;
    }

    /**
     * 设置是否优先使用硬件解码器
     *
     * @param preferHW preferHW
     * @return this
     */
    public SettingsConf setPreferHW(boolean preferHW) {
        preferences.edit().putBoolean("prefer_hw", preferHW).commit();
        return this;
    }

    /**
     * 设置重新播放位置。
     *
     * @param restorePos 重新播放位置
     * @return this
     */
    public SettingsConf setRestorePos(String restorePos) {
        preferences.edit().putString("restore_pos", restorePos).commit();
        return this;
    }

    /**
     * 当打开文件时如果为true，先搜索同一目录下的视频
     *
     * @param search search
     * @return this
     */
    public SettingsConf setSearchDirFirst(boolean search) {
        preferences.edit().putBoolean("search_dir_first", search).commit();
        return this;
    }

    /**
     * 如果硬件解码失败，是否显示错误信息。
     *
     * @param showError 是否显示错误信息
     * @return this
     */
    public SettingsConf setShowHWError(boolean showError) {
        preferences.edit().putBoolean("show_hwerror", showError).commit();
        return this;
    }

    /**
     * @param showAds 是否显示广告
     * @return this
     * @see #isShowInterAds()
     */
    public SettingsConf setShowINterAds(boolean showAds) {
        preferences.edit().putBoolean("show_interads", showAds).commit();
        return this;
    }

    /**
     * @param statusBar 是否显示状态栏
     * @return this
     * @see #isShowStatusBar()
     */
    public SettingsConf setShowStatusBar(boolean statusBar) {
        preferences.edit().putBoolean("show_statusbar", statusBar).commit();
        return this;
    }

    /**
     * 设置视频色彩格式
     *
     * @param videoChrome 视频色彩格式
     * @return this
     */
    public SettingsConf setVideoChrome(String videoChrome) {
        preferences.edit().putString("video_chrome", videoChrome).commit();
        return this;
    }

    /**
     * 设置视频质量
     *
     * @param videoQuality 视频质量
     * @return this
     */
    public SettingsConf setVideoQuality(String videoQuality) {
        preferences.edit().putString("video_quality", videoQuality).commit();
        return this;
    }

    /**
     * 设置YouTube清晰度
     *
     * @param ytbQuality 清晰度
     * @return this
     */
    public SettingsConf setYtbQuality(String ytbQuality) {
        preferences.edit().putString("ytb_quality", ytbQuality).commit();
        return this;
    }
}
