/*
 * Search recent-suggestions provider that records past query text under its own authority. Its URI
 * asks for at most 50 suggestions.
 */
package com.brimeno.zzplayer.providers;

import android.app.SearchManager;
import android.content.SearchRecentSuggestionsProvider;
import android.net.Uri;

public class FavoriteSuggestionProvider extends SearchRecentSuggestionsProvider {
    /**
     * Clients that save queries must pass the same AUTHORITY and MODE so that they write to this
     * provider's store.
     */
    public final static String AUTHORITY = "com.brimeno.zzplayer.providers.FavoriteSuggestionProvider";
    public final static Uri URI = Uri.parse("content://" + AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "?limit=50");
    public final static int MODE = DATABASE_MODE_QUERIES;

    public FavoriteSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
