/*
 * Holds per-task state keyed by task id: status, reservation id, question lists, favorites,
 * discussion links and a want-cache set. TaskManager saves and loads the whole object as JSON.
 * Getters return defaults instead of null: VACANT, -1 or an empty list. The getm and setm
 * accessors hand out and replace the live collections themselves.
 */
package com.evmedex.streetbee.data.savers;

import com.evmedex.streetbee.data.QuestionItem;
import com.evmedex.streetbee.data.TaskItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class TaskCache {

    private ArrayList<Integer> mFavoritesIds = new ArrayList<Integer>();
    private Map<Integer, Integer> mDiscussionIdsMap = new HashMap<Integer, Integer>();
    private Map<Integer, Integer> mReservedIdsMap = new HashMap<Integer, Integer>();
    private Map<Integer, TaskItem.TaskStatus> mStatusMap = new HashMap<Integer, TaskItem.TaskStatus>();
    private Set<Integer> mWantCacheList = new HashSet<Integer>();
    private Map<Integer, ArrayList<QuestionItem>> mQustionsMap = new HashMap<Integer, ArrayList<QuestionItem>>();

    public void setStatus(TaskItem.TaskStatus status, Integer taskId) {
        // Marking a task VACANT also drops its reservation id, so getReservedId returns -1
        // afterwards.
        if (status == TaskItem.TaskStatus.VACANT) {
            Integer reserved = mReservedIdsMap.get(taskId);
            if (reserved != null) {
                mReservedIdsMap.remove(taskId);
            }
        }
        mStatusMap.put(taskId, status);
    }

    public TaskItem.TaskStatus getStatus(Integer taskId) {
        TaskItem.TaskStatus status = mStatusMap.get(taskId);
        if (status == null) {
            return TaskItem.TaskStatus.VACANT;
        }
        return status;
    }

    /**
     * Note the argument order: reservation id first, task id second.
     */
    public void setReservedId(Integer reservedTaksId, Integer taskId) {
        mReservedIdsMap.put(taskId, reservedTaksId);
    }

    public Integer getReservedId(Integer taskId) {
        Integer reserved = mReservedIdsMap.get(taskId);
        if (reserved == null) {
            return Integer.valueOf(-1);
        }
        return reserved;
    }

    public void setQustions(ArrayList<QuestionItem> qustions, Integer taskId) {
        mQustionsMap.put(taskId, qustions);
    }

    /**
     * When nothing is stored, a new empty list is returned without being put in the map, so adding
     * to it does not change the cache.
     */
    public ArrayList<QuestionItem> getQustions(Integer taskId) {
        ArrayList<QuestionItem> questions = mQustionsMap.get(taskId);
        if (questions == null) {
            questions = new ArrayList<QuestionItem>();
        }
        return questions;
    }

    public void setFavorite(Integer taskId, boolean isFavorite) {
        if (isFavorite) {
            // The contains check keeps each id in the list only once.
            if (!mFavoritesIds.contains(taskId)) {
                mFavoritesIds.add(taskId);
            }
        } else {
            // The argument is an Integer, so remove(Object) deletes the matching id, not the
            // element at that index.
            mFavoritesIds.remove(taskId);
        }

    }

    public boolean isFavorite(Integer taskId) {
        return mFavoritesIds.contains(taskId);
    }

    /**
     * Keyed by discussion id, with the task id as value, so one task can appear under several
     * discussion ids.
     */
    public void setDisscusionId(Integer discId, Integer taskId) {
        mDiscussionIdsMap.put(discId, taskId);
    }

    public Integer getTaskIdByDiscId(Integer discId) {
        Integer task = mDiscussionIdsMap.get(discId);
        if (task == null) {
            return Integer.valueOf(-1);
        }
        return task;
    }

    /**
     * Scans every entry, so the cost grows with the map. If several discussions point to the task,
     * the last one in HashMap order wins, and -1 means none. With {7→3, 9→5}, task 5 gives 9.
     */
    public int getDiscussionIdByTaskId(Integer taskId) {

        Integer out = -1;
        Iterator<Entry<Integer, Integer>> it = mDiscussionIdsMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> pairs = it.next();
            Integer key = pairs.getKey();
            Integer value = pairs.getValue();
            if (value == null ? taskId == null : value.equals(taskId)) {
                out = key;
            }
        }
        return out;
    }

    /**
     * Removes only the one discussion id found by the scan. When none is found it removes key -1.
     */
    public void removeDiscussionId(Integer taskId) {
        mDiscussionIdsMap.remove(getDiscussionIdByTaskId(taskId));
    }

    public ArrayList<Integer> getmFavoritesIds() {
        return mFavoritesIds;
    }

    public void setmFavoritesIds(ArrayList<Integer> mFavoritesIds) {
        this.mFavoritesIds = mFavoritesIds;
    }

    public Map<Integer, ArrayList<QuestionItem>> getmQustionsMap() {
        return mQustionsMap;
    }

    public void setmQustionsMap(Map<Integer, ArrayList<QuestionItem>> mQustionsMap) {
        this.mQustionsMap = mQustionsMap;
    }

    public Map<Integer, Integer> getmDiscussionIdsMap() {
        return mDiscussionIdsMap;
    }

    public void setmDiscussionIdsMap(Map<Integer, Integer> mDiscussionIdsMap) {
        this.mDiscussionIdsMap = mDiscussionIdsMap;
    }

    public Map<Integer, Integer> getmReservedIdsMap() {
        return mReservedIdsMap;
    }

    public void setmReservedIdsMap(Map<Integer, Integer> mReservedIdsMap) {
        this.mReservedIdsMap = mReservedIdsMap;
    }

    public Map<Integer, TaskItem.TaskStatus> getmStatusMap() {
        return mStatusMap;
    }

    public void setmStatusMap(Map<Integer, TaskItem.TaskStatus> mStatusMap) {
        this.mStatusMap = mStatusMap;
    }

    /**
     * The set ignores duplicates, so adding the same task twice keeps one entry.
     */
    public void addWantCache(int taskId) {
        mWantCacheList.add(taskId);
    }

    public void removeWantCache(int taskId) {
        mWantCacheList.remove(taskId);
    }

    public boolean isWantCache(int taskId) {
        return mWantCacheList.contains(taskId);
    }

}
