/*
 * Saves and loads UserProfile as JSON under the key "UserProfile" through
 * SharedPerferencesExecutor. retrieve returns null when no file exists or parsing fails, and
 * otherwise returns the loaded profile.
 */
package com.evmedex.streetbee.data.savers;

import android.content.Context;

import com.evmedex.streetbee.data.UserProfile;
import com.evmedex.streetbee.utils.Log;

public class UserProfileManager {

    private static final String KEY = "UserProfile";
    private SharedPerferencesExecutor<UserProfile> sharedPerferencesExecutor;

    public UserProfileManager(Context context) {
        sharedPerferencesExecutor = new SharedPerferencesExecutor<UserProfile>(context);
    }

    public void save(UserProfile model) {
        sharedPerferencesExecutor.save(KEY, model);
    }

    public UserProfile retrieve() {
        UserProfile userProfile = sharedPerferencesExecutor.retreive(KEY, UserProfile.class);
        if (userProfile == null) {
            Log.d("UserProfileManager", "User NULL");
        } else {
            // Logs the loaded user's id, so the log shows which profile was restored.
            Log.d("UserProfileManager", "User id =" + userProfile.getUserId());
        }

        return userProfile;
    }

}
