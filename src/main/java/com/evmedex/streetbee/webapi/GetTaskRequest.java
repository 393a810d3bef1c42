/*
 * Fetches full task details for a list of task ids from the server's getTask method and hands the
 * parsed TaskItem objects to a GetTaskListener. execute builds a JSON body from the user id,
 * device id and id array and posts it through AQuery, which calls jsonCallback by name on this
 * object. When offline, execute calls jsonCallback directly with the last cached array and an
 * empty url. jsonCallback caches each non-null array, fills in favourite flags and distances from
 * the shared Storage, and then reports either the list or a failure message. The listener has to
 * be set before execute for anything to be delivered.
 */
package com.evmedex.streetbee.webapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.location.Location;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.data.TaskItem;
import com.evmedex.streetbee.utils.DeviceCapabilities;
import com.evmedex.streetbee.utils.Utils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.streetbee.app.R;

public class GetTaskRequest extends BaseRequest {
    private AQuery aq;
    private Activity act;
    private static final String METHOD = "getTask";
    /**
     * The cache key is the class name alone, so every task list shares one cache slot, and an
     * offline call returns the last saved response whatever ids were asked for.
     */
    private static final String METHOD_KEY = GetTaskRequest.class.getName();

    private GetTaskListener mListener;

    public GetTaskRequest(Activity act, View root) {
        this.act = act;
        aq = new AQuery(act, root);
    }

    public void setTaskListener(GetTaskListener listen) {
        mListener = listen;
    }

    public void executeSilent(ArrayList<Integer> taskIds) {
        // This runs the same request without a progress dialog.
        execute(taskIds, false);
    }

    public void execute(ArrayList<Integer> taskIds) {
        execute(taskIds, true);
    }


    public void execute(ArrayList<Integer> taskIds, boolean isShowProgress) {
        String url = WebApiHelper.getApiUrl() + METHOD;
        String userId = Storage.getInstance(act).getUser().getUserId();
        String deviceId = DeviceCapabilities.getDeviceId(act);

        // The array is built from the list's Integer values, so ids 3 and 7 are sent as [3,7].
        JSONArray tasksJSONArray = new JSONArray(taskIds);

        JSONObject input = new JSONObject();
        try {
            // putOpt does nothing for a null value, so a null user or device id leaves that key
            // out of the body instead of failing.
            input.putOpt("userID", userId);
            input.putOpt("deviceID", deviceId);
            input.putOpt("taskIds", tasksJSONArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, Object> params = buildJSONparams(input);


        if (Utils.isOnLine(act)) {
            if (isShowProgress) {
                ProgressDialog dialog = Utils.getProgressDialog(act);
                // AQuery finds "jsonCallback" by reflection, using the signature (String,
                // JSONArray, AjaxStatus), so renaming that method or changing its parameter types
                // stops results from arriving.
                aq.progress(dialog).ajax(url, params, JSONArray.class, this, "jsonCallback");
            } else {
                aq.ajax(url, params, JSONArray.class, this, "jsonCallback");
            }
        } else {
            // The offline path passes a null status, which jsonCallback never reads.
            jsonCallback("", WebApiHelper.loadCacheArr(act, METHOD_KEY), null);
        }
    }

    public void jsonCallback(String url, JSONArray jsonArr, AjaxStatus status) {

        if (jsonArr != null) {

            // The cache is overwritten on every non-null array, including an array that was just
            // read back from the cache.
            WebApiHelper.saveCache(act, jsonArr, METHOD_KEY);

            ArrayList<TaskItem> result = new ArrayList<>();
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject obj = jsonArr.optJSONObject(i);
                TaskItem item = null;

                if (obj != null) {
                    item = parseTask(obj);
                }
                // Entries that are not objects, or that parseTask turns into null, are skipped, so
                // the result can be shorter than the input array.
                if (item != null) {
                    Boolean isFavorite = Storage.getInstance(act).getTaskCache().isFavorite(item.getId());
                    item.setFavorite(isFavorite);

                    if (item.getLat() != null && item.getLon() != null) {
                        Location taskLocation = new Location("");
                        taskLocation.setLatitude(item.getLat());
                        taskLocation.setLongitude(item.getLon());
                        // distanceTo returns metres, so a task 2500 m from the user's last known
                        // location gets a distance of 2.5 km. Tasks without coordinates get no
                        // distance here.
                        item.setDistance(Storage.getInstance(act).getUser().getLastLocation().distanceTo(taskLocation) / 1000);
                    }
                    result.add(item);

                }
            }

            if (mListener != null) {
                // When offline, the listener first receives the cached list, which may be empty,
                // and then the no-internet warning, in that order.
                mListener.loadingCompleted(result);
                // an empty url means the data came from the offline cache
                if (url.isEmpty()) {
                    mListener.loadingFailed(act.getString(R.string.no_internet_worning));
                }
            }
        } else if (mListener != null) {
            // A null array means the request failed or there was no cache. Offline this gives the
            // warning text, and online it passes an empty message.
            if (!Utils.isOnLine(act)) {
                mListener.loadingFailed(act.getString(R.string.no_internet_worning));
            } else {
                mListener.loadingFailed("");
            }
        }
    }


    public interface GetTaskListener {
        void loadingCompleted(ArrayList<TaskItem> tasks);

        void loadingFailed(String message);
    }
}
