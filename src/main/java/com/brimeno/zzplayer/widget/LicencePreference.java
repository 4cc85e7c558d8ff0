/*
 * Each click on the row opens a dialog that shows the bundled licence.html asset in a WebView. It
 * uses the same dialog layout as the About preference.
 */
package com.brimeno.zzplayer.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.brimeno.zzplayer.R;

public class LicencePreference extends Preference implements Preference.OnPreferenceClickListener {

    public LicencePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View licenceView = layoutInflater.inflate(R.layout.preference_custom_dialog, null, false);

        WebView webview = (WebView) licenceView.findViewById(android.R.id.message);
        webview.loadUrl("file:///android_asset/licence.html");

        AlertDialog licenceDialog = new AlertDialog.Builder(getContext()).setTitle(getTitle())
                .setCancelable(true).setView(licenceView).create();
        licenceDialog.show();

        return true;
    }

}
