// Stand-in for Firebase Remote Config's info: only its settings are read.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {

    private final FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings();

    FirebaseRemoteConfigInfo() {
    }

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return configSettings;
    }
}
