package com.brimeno.zzplayer;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

/**
 * 设置界面
 *
 */
public class SettingsActivity extends BaseActivity {

	/**
	 *  修改预设置偏好的值，更新控件的摘要信息
	 */
	private static Preference.OnPreferenceChangeListener preferenceChangeListener = new SettingsActivity$1();

	/**
	 * 在更改之前绑定预先确定的偏好设置值
	 *
	 * @param preferenceManager preferenceManager
	 * @param preference        Preference
	 */
	static void bindPreferenceSummaryToValue(PreferenceManager preferenceManager, Preference preference) {
		preference.setOnPreferenceChangeListener(preferenceChangeListener);
		String key = preference.getKey();
		preferenceChangeListener.onPreferenceChange(preference, preferenceManager.getSharedPreferences().getString(key, ""));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsActivity$SettingsFragment()).commit();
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
			bReturn = super.onOptionsItemSelected(item);
		}
		return bReturn;
	}

	/**
	 * 刷新界面
	 */
	public void reloadValues() {
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsActivity$SettingsFragment()).commit();
	}
}
