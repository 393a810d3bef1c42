/*
 * Stores and reloads the VK token and user id through the app's default shared preferences, so
 * restore returns whatever the last save wrote.
 */
package com.evmedex.streetbee.screens.social.vk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The VK session (token and user id), kept in the default shared preferences between launches.
 */
public class Account {

    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_USER_ID = "user_id";

    public String access_token;
    public long user_id;

    public void save(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(KEY_ACCESS_TOKEN, access_token);
        editor.putLong(KEY_USER_ID, user_id);
        // commit writes synchronously, so the calling thread waits until the values are stored.
        editor.commit();
    }

    public void restore(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When nothing was saved, the token comes back null and the id comes back 0.
        access_token = prefs.getString(KEY_ACCESS_TOKEN, null);
        user_id = prefs.getLong(KEY_USER_ID, 0);
    }
}
