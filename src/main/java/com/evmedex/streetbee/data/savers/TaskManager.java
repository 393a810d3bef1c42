/*
 * Saves the whole TaskCache as JSON under the key "TaskCashe" through SharedPerferencesExecutor.
 * load logs and returns null when no file exists or it cannot be parsed, so callers must handle
 * null.
 */
package com.evmedex.streetbee.data.savers;

import android.content.Context;

import com.evmedex.streetbee.utils.Log;

public class TaskManager {

    private static final String KEY = "TaskCashe";
    private SharedPerferencesExecutor<TaskCache> sharedPerferencesExecutor;

    public TaskManager(Context context) {
        sharedPerferencesExecutor = new SharedPerferencesExecutor<TaskCache>(context);
    }

    public void save(TaskCache model) {
        sharedPerferencesExecutor.save(KEY, model);
    }

    public TaskCache load() {
        TaskCache item = sharedPerferencesExecutor.retreive(KEY, TaskCache.class);
        if(item == null){
            Log.d("TaskManager", "TaskManager NULL");
        }
        return item;
    }

}
