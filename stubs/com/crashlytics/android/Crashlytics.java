// Stand-in for Crashlytics: nothing is reported; the user details are written to the log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void setUserName(String name) {
        Log.d(TAG, "user name: " + name);
    }

    public static void setUserEmail(String email) {
        Log.d(TAG, "user email: " + email);
    }
}
