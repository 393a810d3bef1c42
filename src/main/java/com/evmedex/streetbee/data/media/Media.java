/*
 * Holds a bounded list of media files that answer one question and uploads them in two stages.
 * createRequest must run first: it builds each item's upload entity, sums the expected byte total
 * into mContentLength, and builds the answer entity with device, auth, reserved task, question and
 * optional gps fields. sendRequst then uploads the items one at a time through a SendController
 * thread. After the last item, checkRequest posts the answer entity with each item's server id.
 * Progress, completion and errors all go to one ISendEvent.
 */
package com.evmedex.streetbee.data.media;

import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.parse.entity.mime.content.StringBody;
import com.evmedex.streetbee.data.QuestionItem;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.webapi.BaseRequest;
import com.evmedex.streetbee.webapi.MyMultipartEntity;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Media implements Serializable {

    private static final long serialVersionUID = 3383564178234203056L;
    public static final String MEDIA = "media_content";
    /**
     * Fixed 1024-byte allowance per request, counted into mContentLength and reported as progress
     * by each success callback. With entities of 5000 and 3000 bytes, mContentLength = 1024 +
     * (1024 + 5000) + (1024 + 3000) = 11072.
     */
    private static final int REQUEST_SIZE = 1 * 1024;
    protected static final String TAG = "MediaContent";
    protected int mMaxItem;
    protected int mMinItem;
    protected ArrayList<MediaItem> mList;
    /**
     * Transient, so it is lost on deserialization; createRequest rebuilds it and must run before
     * sendRequst, because checkRequest reads the entity from it.
     */
    protected transient Map<String, Object> mParams;
    protected transient long mContentLength;
    /** Whether the answer ids are in the entity from createRequest, which a retry sends again. */
    protected transient boolean mAnswerAdded;

    public Media(int min, int max) {
        mMinItem = min;
        mMaxItem = max;
        mList = new ArrayList<MediaItem>();
    }

    /**
     * Returns false and adds nothing once the list holds mMaxItem paths, so the list never grows
     * past the maximum.
     */
    public boolean add(String path) {
        if (mList.size() == mMaxItem) {
            return false;
        }
        mList.add(new MediaItem(path));
        return true;
    }
    
    /**
     * Removes by index, so later items shift down one place. The removed item's upload state is
     * also cleared.
     */
    public void remove(int id) {
        mList.remove(id).delete();
    }
    
    public void replace(int index, String path){
        mList.get(index).replace(path);
    }

    /**
     * Drops this list and its upload state, then copies only the other media's paths as new,
     * unsent items. Paths beyond mMaxItem are silently skipped by add.
     */
    public void replace(Media media) {
        clearCache();
        for (MediaItem mi : media.mList) {
            add(mi.path);
        }
    }

    public String get(int id) {
        return mList.get(id).path;
    }

    public int size() {
        return mList.size();
    }
    
    public long getContentLength(){
        return mContentLength;
    }

    public boolean isFull() {
        return mList.size() >= mMaxItem;
    }

    public boolean isComplete() {
        return mList.size() >= mMinItem;
    }

    /**
     * Item sizes are summed before the answer entity is built. If an item's entity throws
     * UnsupportedEncodingException, the exception is only printed.
     */
    public void createRequest(final QuestionItem qItem, String deviceId, String userId, long reservedTaskId, Storage storage, MyMultipartEntity.IProgress listener) {

        MyMultipartEntity en = new MyMultipartEntity(null);
        try {
            mContentLength = REQUEST_SIZE;
            for (MediaItem item : mList) {
                mContentLength += item.createRequest(listener, userId);
            }

            mParams = new HashMap<String, Object>();
            // The fresh entity has no answer ids yet, so checkRequest must append them again.
            mAnswerAdded = false;
            en.addPart("deviceID", new StringBody(deviceId));
            en.addPart("auth_token", new StringBody(userId));
            en.addPart("reservedTaskId", new StringBody(String.valueOf(reservedTaskId)));
            en.addPart("task_question_id", new StringBody(String.valueOf(qItem.getQustionid())));
            
            String lat = String.valueOf(storage.getUser().getLastLocation().getLatitude());
            lat = lat.replace(",", ".");
            String lng = String.valueOf(storage.getUser().getLastLocation().getLongitude());
            lng = lng.replace(",", ".");
            // The gps field goes in only for questions that ask for it, as "lat,lng", e.g.
            // "55.75,37.61".
            if (qItem.isGps()) {
                String gps = lat + "," + lng;
                en.addPart("gps", new StringBody(gps));
            }
            

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // AQuery sends the object stored under "%entity" as the request body, instead of encoding
        // the map as form fields.
        mParams.put("%entity", en);
    }

    /**
     * The controller calls send with count 0, 1, 2 and so on. For each item it starts that upload
     * and returns true, which makes the controller wait until the item's onComplete resumes it. An
     * error disposes the controller, so no later item or answer is sent. When count equals the
     * list size, it posts the answer and returns false to end the loop. With two items: send(0),
     * send(1), then send(2) calls checkRequest. An empty list goes straight to checkRequest. Items
     * that already have a server id complete at once, so a retry re-uploads only the failed ones.
     */
    public void sendRequst(final AQuery aq, final String checkUrl, final ISendEvent listener) {

        SendController controller = new SendController(new SendController.ISendController() {
            @Override
            public boolean send(final SendController controller, int count) {
                if (count == mList.size()) {
                    checkRequest(aq, checkUrl, listener);
                    return false;
                } else {
                    mList.get(count).send(aq, new ISendEvent() {
                        @Override
                        public void onProgress(int progress, boolean cached) {
                            listener.onProgress(progress, cached);
                        }
                        
                        @Override
                        public void onError(String error, int status) {
                            controller.dispose();
                            listener.onError(error, status);
                        }
                        
                        @Override
                        public void onComplete() {
                            controller.resume();
                        }
                    });
                    return true;
                }
            }
        });
        controller.start();
    }
    
    protected void checkRequest(final AQuery aq, String url, final ISendEvent listener) {
        // Answer ids are appended once to the entity from createRequest; a retry sends it as it is.
        MyMultipartEntity en = (MyMultipartEntity) mParams.get("%entity");
        try {
            if (!mAnswerAdded) {
                for (MediaItem item : mList) {
                    en.addPart("answer[]", new StringBody(String.valueOf(item.getId())));
                }
                mAnswerAdded = true;
            }

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        // Item ids are read here, so every item must have finished before this call.
        aq.ajax(url, mParams, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, final AjaxStatus status) {
                if (json != null) {
                    int result = BaseRequest.parseValueInt(json, "result");
                    String error = BaseRequest.parseError(json);
                    boolean isSuccess = false;
                    
                    // Success is either a result field of 1 or any 2xx status. Otherwise the
                    // parsed error message is reported with status -1.
                    if(result == 1 || (status.getCode() >= 200 && status.getCode() < 300)) {
                        isSuccess = true;
                    }

                    if (isSuccess) {
                        listener.onProgress(REQUEST_SIZE, false);
                        listener.onComplete();
                    } else {
                        listener.onError(error, -1);
                    }

                } else {
                    // Without a JSON body, only the HTTP status decides. A failure passes a null
                    // message with the real status code.
                    if (status.getCode() >= 200 && status.getCode() < 300) {
                        listener.onProgress(REQUEST_SIZE, false);

                        listener.onComplete();
                    } else {
                        listener.onError(null, status.getCode());
                    }
                }
            }
        });
    }

    public void print() {
        Log.v(TAG, "photoObject " + toString() + ": min = " + mMinItem + " max = " + mMaxItem);
        for (MediaItem mi : mList) {
            Log.v(TAG, " " + mi.path);
        }
    }

    public int getMax() {
        return mMaxItem;
    }

    public int getMin() {
        return mMinItem;
    }

    /**
     * Clears each item's upload state before emptying the list, leaving a Media with the same
     * bounds and no paths.
     */
    public void clearCache() {
        for (MediaItem item : mList) {
            item.delete();
        }
        mList.clear();
    }
}
