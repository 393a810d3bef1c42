// Stand-in for the Crashlytics Answers LevelEndEvent: its attributes, set with the put calls the app makes.
package com.crashlytics.android.answers;

public class LevelEndEvent extends AnswersEvent<LevelEndEvent> {

    public LevelEndEvent() {
        super("levelEnd");
    }

    public LevelEndEvent putLevelName(String levelName) {
        return put("levelName", levelName);
    }
}
