package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/** The recent searches that the search view offers (authority: the package + ".suggestion.provider"). */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {

    public SuggestionProvider() {
        setupSuggestions("com.free.fire.total.guide.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
