/*
 * Fetches search completions for a keyword from a remote suggestion endpoint and returns them as
 * strings. suggest turns a JSONException into an empty array.
 */
package com.brimeno.zzplayer.data;

import android.text.TextUtils;

import com.brimeno.android.utils.URLUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public final class YtbSearchSuggestions {

	private YtbSearchSuggestions() {
	}

	private static String[] fetchSuggestions(final String keyword) throws JSONException {
		// The request carries the default locale as language_country, for example en_US, and the
		// keyword encoded as a URI component.
		final CharSequence content = URLUtils.downloadHtml(
				"Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/38.0.2125.111 Safari/537.36",
				"http://www.youtube.com/",
				"http://suggestqueries.google.com/complete/search?client=youtube&hjson=t&ds=yt&cp=3"
						+ String.format("&hl=%s&q=%s",
								Locale.getDefault().getLanguage() + "_"
										+ Locale.getDefault().getCountry(),
								URLUtils.encodeURIComponent(keyword)), "")
				.toString();
		// An empty response gives an empty array without parsing.
		if (TextUtils.isEmpty(content)) {
			return new String[0];
		}
		final JSONTokener jsonTokener = new JSONTokener(content.toString());
		final JSONArray json = (JSONArray) jsonTokener.nextValue();
		String[] result;
		// Expects a top-level array whose second element is an array of arrays, and takes the
		// first string of each inner array: ["q",[["a",0],["b",0]]] gives {"a","b"}.
		if (json == null || json.length() < 2) {
			result = new String[0];
		} else {
			final JSONArray resultArray = json.getJSONArray(1);
			result = new String[resultArray.length()];
			for (int i = 0; i < resultArray.length(); i++) {
				result[i] = resultArray.getJSONArray(i).getString(0);
			}
		}
		return result;
	}

	public static String[] suggest(final String keyword) {
		String[] result;
		try {
			result = fetchSuggestions(keyword);
		} catch (JSONException e) {
			result = new String[0];
		}
		return result;
	}
}
