package com.brimeno.android;

/**
 * Each value is a layout resource ID. It must match the ID in the packaged resource table, so
 * values are not chosen or renumbered by hand.
 */
public final class R$layout
{
    public static final int abc_action_bar_title_item = 2130903040;
    public static final int abc_action_bar_up_container = 2130903041;
    public static final int abc_action_bar_view_list_nav_layout = 2130903042;
    public static final int abc_action_menu_item_layout = 2130903043;
    public static final int abc_action_menu_layout = 2130903044;
    public static final int abc_action_mode_bar = 2130903045;
    public static final int abc_action_mode_close_item_material = 2130903046;
    public static final int abc_activity_chooser_view = 2130903047;
    public static final int abc_activity_chooser_view_include = 2130903048;
    public static final int abc_activity_chooser_view_list_item = 2130903049;
    public static final int abc_expanded_menu_layout = 2130903050;
    public static final int abc_list_menu_item_checkbox = 2130903051;
    public static final int abc_list_menu_item_icon = 2130903052;
    public static final int abc_list_menu_item_layout = 2130903053;
    public static final int abc_list_menu_item_radio = 2130903054;
    public static final int abc_popup_menu_item_layout = 2130903055;
    public static final int abc_screen_content_include = 2130903056;
    public static final int abc_screen_simple = 2130903057;
    public static final int abc_screen_simple_overlay_action_mode = 2130903058;
    public static final int abc_screen_toolbar = 2130903059;
    public static final int abc_search_dropdown_item_icons_2line = 2130903060;
    public static final int abc_search_view = 2130903061;
    public static final int abc_simple_dropdown_hint = 2130903062;
    /**
     * Declared without a value and set in the static block, so these are not compile-time
     * constants. Callers read them at run time, and they cannot be used as switch case labels.
     */
    public static final int activity_download;
    public static final int activity_videoplayer;
    public static final int support_simple_spinner_dropdown_item = 2130903092;
    public static final int view_notification;
    
    static {
        // IDs follow on from the previous entries. abc_simple_dropdown_hint is 2130903062, so
        // activity_download is 2130903063.
        view_notification = 2130903094;
        activity_download = 2130903063;
        activity_videoplayer = 2130903066;
    }
}
