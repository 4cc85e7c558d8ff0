/*
 * Shows an About dialog when the row is clicked. It picks the about.html asset that best matches
 * the default locale, fills in the app's version and a store link, and renders the page in a
 * WebView inside an AlertDialog. The lookup tries a language_country asset folder, then a language
 * folder, then the asset root. If the page can't be read or comes out empty, no dialog appears,
 * but the click still counts as handled.
 */
package com.brimeno.zzplayer.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.preference.Preference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.brimeno.zzplayer.R;
import com.brimeno.zzplayer.conf.DeployConf;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

public class AboutPreference extends Preference implements Preference.OnPreferenceClickListener {

    /**
     * Registers itself as its own click listener, so a click on the row runs onPreferenceClick.
     */
    public AboutPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreferenceClickListener(this);
    }

    /**
     * Reads the asset as UTF-8 in 1024-char chunks and replaces every {app_version} and
     * {app_store} mark. An IOException from opening or reading the asset reaches the caller.
     */
    private String readAboutHtml(String filename) throws IOException {
        AssetManager assets = getContext().getAssets();
        StringBuilder buf = new StringBuilder();
        char[] tmp = new char[1024];

        InputStreamReader reader = new InputStreamReader(assets.open(filename), "UTF-8");
        try {
            int len;
            while ((len = reader.read(tmp, 0, tmp.length)) > 0) {
                buf.append(tmp, 0, len);
            }
        } finally {
            reader.close();
        }

        // Used only when the package manager can't find this app's own package.
        String version = "1.0.0";
        try {
            PackageInfo appInfo = getContext().getPackageManager().getPackageInfo(
                    getContext().getPackageName(), 0);
            version = appInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        String html = buf.toString();
        html = html.replace("{app_version}", version);
        html = html.replace("{app_store}", DeployConf.getStoreUrl());

        return html;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View aboutView = layoutInflater.inflate(R.layout.preference_custom_dialog, null, false);
        WebView webview = (WebView) aboutView.findViewById(android.R.id.message);

        String lang = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        // For example, language en with country US gives en_US.
        String lang_country = lang + "_" + country;
        AssetManager assets = getContext().getAssets();

        String[] languages = null;
        String langDir = "";

        // find language and country
        try {
            languages = assets.list(lang_country);
        } catch (IOException e) {
        }

        // An en_US folder that lists nothing, or can't be listed, drops to en. If that is empty
        // too, langDir stays empty and the root about.html is used.
        if (languages == null || languages.length < 1) {
            // fall back to language only
            try {
                languages = assets.list(lang);
            } catch (IOException e) {
            }

            if (languages == null || languages.length < 1) {
                langDir = "";
            } else {
                langDir = lang;
            }
        } else {
            langDir = lang_country;
        }

        // With langDir en, this reads en/about.html.
        String htmlFile = TextUtils.isEmpty(langDir) ? "about.html" : langDir + "/about.html";
        String html = "";
        try {
            html = readAboutHtml(htmlFile);
        } catch (IOException e) {
            // never mind
        }

        if (!TextUtils.isEmpty(html)) {
            // The page goes in as is, so '#' and '%' stay text; UTF-8 keeps non-ASCII text intact.
            webview.loadDataWithBaseURL(null, html, "text/html; charset=UTF-8", "UTF-8", null);

            AlertDialog aboutDialog = new AlertDialog.Builder(getContext()).setTitle(getTitle())
                    .setCancelable(true).setView(aboutView).create();
            aboutDialog.show();
        }

        // Returns true so the click counts as handled even when no dialog was shown.
        return true;
    }

}
