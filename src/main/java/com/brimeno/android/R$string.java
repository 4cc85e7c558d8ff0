package com.brimeno.android;

public final class R$string
{
    /**
     * Fields given a value inline are compile-time constants. Any class that reads them gets the
     * number copied in when it is compiled, and keeps that number until it is rebuilt.
     */
    public static final int abc_action_bar_home_description = 2131558404;
    public static final int abc_action_bar_home_description_format = 2131558405;
    public static final int abc_action_bar_home_subtitle_description_format = 2131558406;
    public static final int abc_action_bar_up_description = 2131558407;
    public static final int abc_action_menu_overflow_description = 2131558408;
    public static final int abc_action_mode_done = 2131558409;
    public static final int abc_activity_chooser_view_see_all = 2131558410;
    public static final int abc_activitychooserview_choose_application = 2131558411;
    public static final int abc_searchview_description_clear = 2131558412;
    public static final int abc_searchview_description_query = 2131558413;
    public static final int abc_searchview_description_search = 2131558414;
    public static final int abc_searchview_description_submit = 2131558415;
    public static final int abc_searchview_description_voice = 2131558416;
    public static final int abc_shareactionprovider_share_with = 2131558417;
    public static final int abc_shareactionprovider_share_with_application = 2131558418;
    public static final int abc_toolbar_collapse_description = 2131558419;
    /**
     * Blank finals from here on are assigned only in the static block below. They are read from
     * this class at run time rather than copied into callers, and cannot serve as switch case
     * labels.
     */
    public static final int app_downloading_text;
    public static final int app_update_button_text;
    public static final int app_upgrade_disabled_text;
    public static final int app_upgrade_download_error;
    public static final int app_upgrade_info_format;
    public static final int app_upgrade_later_text;
    public static final int app_upgrade_no_network_error;
    public static final int app_upgrade_no_storage_error;
    public static final int app_upgrade_notprompt_text;
    public static final int app_upgrade_storage_bad;
    public static final int app_upgrade_title;
    public static final int delete_desc = 2131558494;
    public static final int delete_failed = 2131558495;
    public static final int delete_success = 2131558496;
    public static final int desc_image = 2131558500;
    public static final int dowload_logo_desc = 2131558503;
    public static final int downloading;
    public static final int failed;
    public static final int finished;
    public static final int no_upgrade_found;
    public static final int paused;
    public static final int retry_desc = 2131558596;
    public static final int title_activity_download = 2131558618;
    public static final int unknown;
    public static final int waitting;
    
    static {
        // Order here need not follow declaration order, but each blank final must be assigned
        // exactly once or the class does not compile. Another class's first read of one of these
        // fields runs this block first, so the default 0 is never seen.
        paused = 2131558540;
        downloading = 2131558504;
        waitting = 2131558627;
        finished = 2131558518;
        failed = 2131558514;
        unknown = 2131558620;
        no_upgrade_found = 2131558538;
        app_downloading_text = 2131558436;
        app_upgrade_storage_bad = 2131558446;
        app_upgrade_download_error = 2131558440;
        app_upgrade_no_storage_error = 2131558444;
        app_upgrade_no_network_error = 2131558443;
        app_upgrade_title = 2131558447;
        app_upgrade_info_format = 2131558441;
        app_update_button_text = 2131558438;
        app_upgrade_later_text = 2131558442;
        app_upgrade_disabled_text = 2131558439;
        app_upgrade_notprompt_text = 2131558445;
    }
}
