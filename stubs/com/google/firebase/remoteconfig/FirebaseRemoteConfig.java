// Stand-in for Firebase Remote Config: fetch takes the values that the stand-in server holds
// (stubserver.StubServer.remoteConfig), activateFetched makes them current, and the getters read
// the current ones; a key that is not set reads as false or "".
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final FirebaseRemoteConfigInfo info = new FirebaseRemoteConfigInfo();
    private Map<String, String> fetched;
    private Map<String, String> current = new HashMap<>();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return info;
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        // The cache expiration is ignored, so every call fetches anew; Firebase reuses values
        // fetched within that time.
        fetched = StubServer.remoteConfig();
        return Tasks.forResult(null);
    }

    /** Makes the fetched values current; false when nothing new was fetched. */
    public boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        current = fetched;
        fetched = null;
        return true;
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(current.get(key));
    }

    public String getString(String key) {
        String value = current.get(key);
        return value == null ? "" : value;
    }
}
