// Stand-in for the Crashlytics Answers LevelStartEvent: its attributes, set with the put calls the app makes.
package com.crashlytics.android.answers;

public class LevelStartEvent extends AnswersEvent<LevelStartEvent> {

    public LevelStartEvent() {
        super("levelStart");
    }

    public LevelStartEvent putLevelName(String levelName) {
        return put("levelName", levelName);
    }
}
