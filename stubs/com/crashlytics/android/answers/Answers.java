// Stand-in for Crashlytics Answers: nothing is reported; each event is written to the log.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {

    private static Answers instance;

    private Answers() {
    }

    public static synchronized Answers getInstance() {
        if (instance == null) {
            instance = new Answers();
        }
        return instance;
    }

    public void logContentView(ContentViewEvent event) {
        log(event);
    }

    public void logLogin(LoginEvent event) {
        log(event);
    }

    public void logSignUp(SignUpEvent event) {
        log(event);
    }

    public void logLevelStart(LevelStartEvent event) {
        log(event);
    }

    public void logLevelEnd(LevelEndEvent event) {
        log(event);
    }

    private void log(AnswersEvent<?> event) {
        Log.d("Answers", String.valueOf(event));
    }
}
