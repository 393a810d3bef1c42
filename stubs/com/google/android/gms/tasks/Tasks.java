// Stand-in for the Google Play services Tasks: makes a Task that has already succeeded. Its result
// is not kept, since nothing reads it.
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<TResult>(true);
    }
}
