/*
 * Settings screen that hosts SettingsFragment in the activity's content view and supports Up
 * navigation from the action bar. The fragment builds one preference screen by loading several XML
 * resources in sequence and adding a titled category after each section except the last. It then
 * binds five keys to a shared static listener that writes each preference's value into its
 * summary. bindPreferenceSummaryToValue both registers that listener and calls it once with the
 * stored value, so summaries are correct before the user changes anything.
 */
package com.brimeno.zzplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v4.preference.PreferenceFragment;
import android.view.MenuItem;

/**
 * 设置界面
 *
 */
public class SettingsActivity extends BaseActivity {

	/**
	 *  修改预设置偏好的值，更新控件的摘要信息
	 */
	private static Preference.OnPreferenceChangeListener preferenceChangeListener = new SummaryUpdateListener();

	/**
	 * 在更改之前绑定预先确定的偏好设置值
	 *
	 * @param preferenceManager preferenceManager
	 * @param preference        Preference
	 */
	static void bindPreferenceSummaryToValue(PreferenceManager preferenceManager, Preference preference) {
		preference.setOnPreferenceChangeListener(preferenceChangeListener);
		String key = preference.getKey();
		// The stored value is read as a string with an empty default, so a missing key yields an
		// empty summary. getString throws ClassCastException if the key holds a non-string value.
		preferenceChangeListener.onPreferenceChange(preference, preferenceManager.getSharedPreferences().getString(key, ""));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null) {
			// The fragment is added only on first creation; after recreation the fragment manager
			// restores the existing one.
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bReturn = false;
		switch (item.getItemId()) {
			case android.R.id.home:
				NavUtils.navigateUpFromSameTask(this);
				bReturn = true;
				break;
		}
		if (!bReturn) {
			// Any item not handled above falls through to the base class.
			bReturn = super.onOptionsItemSelected(item);
		}
		return bReturn;
	}

	/**
	 * 刷新界面
	 */
	public void reloadValues() {
		// Replacing the fragment with a new one rebuilds every preference and summary from the
		// stored values.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}

	static final class SummaryUpdateListener implements Preference.OnPreferenceChangeListener {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			// value is the new value on a user change, or the stored string when called from
			// bindPreferenceSummaryToValue; it must not be null here.
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				int index = listPreference.findIndexOfValue(stringValue);
				// A value not found among the list's values gives index -1, which clears the
				// summary instead of showing the raw string.
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
			} else {
				preference.setSummary(stringValue);
			}

			return true;
		}
	}

	public static class SettingsFragment extends PreferenceFragment {

		/**
		 * 初始化Preferences
		 */
		@SuppressLint("InlinedApi")
		private void initPreferences() {

			// Set before any resource is loaded so that these preferences use the multi-process
			// mode, the same mode SettingsConf uses when it opens the default preferences file.
			getPreferenceManager().setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);

			addPreferencesFromResource(R.xml.pref_misc);
			// Order matters: each category heading is added after the previous XML section and
			// before the next one, so the next resource's preferences appear after their heading.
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
			// findPreference returns null for a key absent from the loaded XML, and
			// bindPreferenceSummaryToValue would then fail, so each key must exist in one of the
			// resources above.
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
}
