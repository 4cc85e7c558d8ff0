package com.brimeno.zzplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceCategory;
import android.support.v4.preference.PreferenceFragment;

public class SettingsActivity$SettingsFragment extends PreferenceFragment {

    /**
     * 初始化Preferences
     */
    @SuppressLint("InlinedApi")
    private void initPreferences() {

        getPreferenceManager().setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);

        addPreferencesFromResource(R.xml.pref_misc);
        PreferenceCategory storePrefCat = new PreferenceCategory(getActivity());
        storePrefCat.setTitle(R.string.pref_store_category_title);
        getPreferenceScreen().addPreference(storePrefCat);

        addPreferencesFromResource(R.xml.pref_store);
        PreferenceCategory ytbPrefCat = new PreferenceCategory(getActivity());
        ytbPrefCat.setTitle(R.string.pref_youtube_category_title);
        getPreferenceScreen().addPreference(ytbPrefCat);

        addPreferencesFromResource(R.xml.pref_youtube);
        PreferenceCategory videoPrefCat = new PreferenceCategory(getActivity());
        videoPrefCat.setTitle(R.string.pref_video_category_title);
        getPreferenceScreen().addPreference(videoPrefCat);

        addPreferencesFromResource(R.xml.pref_video);
        PreferenceCategory subtitlePrefCat = new PreferenceCategory(getActivity());
        subtitlePrefCat.setTitle(R.string.pref_subtitle_category_title);
        getPreferenceScreen().addPreference(subtitlePrefCat);

        addPreferencesFromResource(R.xml.pref_subtitle);
        PreferenceCategory aboutPrefCat = new PreferenceCategory(getActivity());
        aboutPrefCat.setTitle(R.string.pref_about_category_title);
        getPreferenceScreen().addPreference(aboutPrefCat);

        addPreferencesFromResource(R.xml.pref_about);

        // bind summary
        SettingsActivity.bindPreferenceSummaryToValue(getPreferenceManager(), findPreference("restore_pos"));
        SettingsActivity.bindPreferenceSummaryToValue(getPreferenceManager(), findPreference("video_chrome"));
        SettingsActivity.bindPreferenceSummaryToValue(getPreferenceManager(), findPreference("video_quality"));
        SettingsActivity.bindPreferenceSummaryToValue(getPreferenceManager(), findPreference("ytb_quality"));
        SettingsActivity.bindPreferenceSummaryToValue(getPreferenceManager(), findPreference("upgrade_interval"));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initPreferences();
    }

}
