/*
 * Saves and loads SearchSettings as JSON in a file named from the key "SearchSettings", through
 * SharedPerferencesExecutor. retrieve returns null, and logs it, when no file exists or it cannot
 * be read or parsed.
 */
package com.evmedex.streetbee.data.savers;

import android.content.Context;

import com.evmedex.streetbee.data.SearchSettings;
import com.evmedex.streetbee.utils.Log;

public class SearchSettingsManager {

    private static final String KEY = "SearchSettings";
    private SharedPerferencesExecutor<SearchSettings> sharedPerferencesExecutor;

    public SearchSettingsManager(Context context) {
        sharedPerferencesExecutor = new SharedPerferencesExecutor<SearchSettings>(context);
    }

    public void save(SearchSettings model) {
        sharedPerferencesExecutor.save(KEY, model);
    }

    public SearchSettings retrieve() {
        SearchSettings item = sharedPerferencesExecutor.retreive(KEY, SearchSettings.class);
        if(item == null){
            Log.d("SearchSettings", "SearchSettings NULL");
        }
        return item;
    }

}
