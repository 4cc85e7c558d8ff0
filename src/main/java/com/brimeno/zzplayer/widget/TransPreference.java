/*
 * Each click on this settings row starts TransCommuActivity from the row's context, with an
 * ApplicationCode string extra.
 */
package com.brimeno.zzplayer.widget;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

import com.lorralix.android.transcommusdk.TransCommuActivity;

public class TransPreference extends Preference implements Preference.OnPreferenceClickListener {

	public TransPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {		
		Context context = getContext();
		Intent intent = new Intent(context, TransCommuActivity.class);
		intent.putExtra("ApplicationCode", "YOUR_APPLICATION_CODE");
		context.startActivity(intent);
		// Returning true marks the click as handled.
		return true;
	}
	
}
