/*
 * Fetches the tasks the user has reserved and not yet finished, using a GET request that carries
 * the device id, user id and URL-encoded local time; when offline it replays the cached array.
 * jsonCallback parses on the calling thread and builds TaskItem objects marked as reserved by the
 * user and ongoing. Each item gets its local creation date, deadline, locally stored progress and
 * distance before the list goes to the listener. An empty url marks cached data, which is reported
 * with the no-internet message.
 */
package com.evmedex.streetbee.webapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.location.Location;
import android.util.Log;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.data.TaskItem;
import com.evmedex.streetbee.utils.DeviceCapabilities;
import com.evmedex.streetbee.utils.Utils;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.streetbee.app.R;

public class GetOngoingTaskListRequest extends BaseRequest {
	private AQuery aq;
	private Activity act;
	private final static String METHOD = "getOngoingTaskList";
	private final static String METHOD_KEY = GetOngoingTaskListRequest.class.getName();
	
	public GetOngoingTaskListRequest(Activity act, View root) {
		this.act = act;
		this.aq = new AQuery(act, root);
	}

	public interface GetOngoingTaskListListener {
		public void loadingCompleted(ArrayList<TaskItem> ongoingList,
				String errorMessage);
	}

	private GetOngoingTaskListListener mListener;

	public void setListener(GetOngoingTaskListListener listen) {
		mListener = listen;
	}
	
	public void executeSilent() {
		execute(false);
	}

	public void execute() {
		execute(true);
	}

	public void execute(boolean isShowProgress) {
		String ongoingTaskListUrl = WebApiHelper.getApiUrl() + METHOD;
		
		Date now = new Date();
        // The Z pattern adds a numeric offset such as +0300, so the string contains characters
        // that need encoding.
        String formattedDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(now);

		Log.d("NOW date",formattedDate);
        
		String params = "";
		params = params + "?deviceID="
				+ DeviceCapabilities.getDeviceId(act);
		params = params + "&userID=" + Storage.getInstance(act).getUser().getUserId();
		// Encoding turns '+' into %2B, so the server does not read the offset sign as a space.
		params = params + "&local_time=" + URLEncoder.encode(formattedDate);
		ongoingTaskListUrl = ongoingTaskListUrl + params;
		if (Utils.isOnLine(act)) {
			if (isShowProgress) {
				ProgressDialog dialog = Utils.getProgressDialog(act);
				aq.progress(dialog).ajax(ongoingTaskListUrl, JSONArray.class,
						this, "jsonCallback");
			} else {
				aq.ajax(ongoingTaskListUrl, JSONArray.class, this,
						"jsonCallback");
			}
		} else {
			JSONArray jsonArr=WebApiHelper.loadCacheArr(act, METHOD_KEY);
			// The empty url passed here makes the result below carry the no-internet message.
			jsonCallback("",jsonArr,null);
		}
	}

	public void jsonCallback(String url, JSONArray jsonArr, AjaxStatus status) {

		if (jsonArr != null) {
			WebApiHelper.saveCache(act, jsonArr, METHOD_KEY);
			ArrayList<TaskItem> result = new ArrayList<TaskItem>();
			for (int i=0; i<jsonArr.length(); i++) {
				JSONObject obj = jsonArr.optJSONObject(i);
				TaskItem item = null;
				if (obj != null) {
					int idReserved=parseValueInt(obj, "id");
					Date d=parseValueDate(obj, "local_created_at");
					Date deadline=parseValueDate(obj, "deadline");
					JSONObject task = obj.optJSONObject("survey");
					if (task != null) {
						item = parseTask(task);
						item.setReservedState("reservedbyme");
						// Every parsed item starts as ONGOING here, whatever the server sent.
						item.setStatus(TaskItem.TaskStatus.ONGOING); // default status
						item.setReservedTaskId(idReserved);
						item.setLocalCreatedDate(d);
						item.setDeadline(deadline);

						// Progress is looked up locally by reservation id and truncated when cast,
						// so 66.7 becomes 66.
						float progress=Utils.getTaskProgressById(idReserved);
						
						if (item.getLat() != null && item.getLon() != null) {
							Location taskLocation = new Location("");
							taskLocation.setLatitude(item.getLat());
							taskLocation.setLongitude(item.getLon());
							float dist=Storage.getInstance(act).getUser().getLastLocation().distanceTo(taskLocation);
							// Converts metres to kilometres; 1500 m is stored as 1.5.
							dist=dist/1000;
							item.setDistance(dist);
						}
						item.setProgress((int)progress);
					}
				}
				if (item != null) {
					result.add(item);
				}
			}
			if (mListener != null) {
				if (url.isEmpty()) {
					mListener.loadingCompleted(result,
							act.getString(R.string.no_internet_worning));					
				} else {
					mListener.loadingCompleted(result, "");
				}
			}
		} else {
			// Offline with no cache gives a null list and the no-internet message. A failed online
			// request gives an empty list with no error.
			if (mListener != null) {
				if (!Utils.isOnLine(act)) {
					mListener.loadingCompleted(null,
							act.getString(R.string.no_internet_worning));	
				} else {
					mListener.loadingCompleted(new ArrayList<TaskItem>(),"");
				}
			}
		}
	}
}
