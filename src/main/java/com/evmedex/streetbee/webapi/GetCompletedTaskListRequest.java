/*
 * Fetches the user's completed tasks as a JSON array with a GET request that carries deviceID and
 * userID in the query string, or reads the last cached array when offline. jsonCallback caches the
 * array and hands it to ParseResultTask, which builds TaskItem objects in the background and
 * reports them to the listener in onPostExecute. The url field written by jsonCallback is read
 * later in onPostExecute to tell cached results from live ones. isShowProgress decides whether
 * either stage shows a progress dialog.
 */
package com.evmedex.streetbee.webapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.AsyncTask;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.data.TaskItem;
import com.evmedex.streetbee.utils.DeviceCapabilities;
import com.evmedex.streetbee.utils.Log;
import com.evmedex.streetbee.utils.Utils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.streetbee.app.R;

public class GetCompletedTaskListRequest extends BaseRequest {
	private AQuery aq;
	private Activity act;
	private final static String METHOD = "getCompletedTaskList";
	private final static String METHOD_KEY = GetCompletedTaskListRequest.class.getName();
	/**
	 * An empty value means the last result came from the cache; it is overwritten on every
	 * jsonCallback.
	 */
	private String url = "";
	private boolean isShowProgress = true;
	
	public GetCompletedTaskListRequest(Activity act, View root) {
		this.act = act;
		this.aq = new AQuery(act, root);
	}

	public interface GetCompletedTaskListListener {
		public void loadingCompleted(ArrayList<TaskItem> completedList,
				String errorMessage);
	}

	private GetCompletedTaskListListener mListener;

	public void setListener(GetCompletedTaskListListener listen) {
		mListener = listen;
	}
	
	public void executeSilent() {
		execute(false);
	}

	public void execute() {
		execute(true);
	}

	/**
	 * The flag is kept so that the parse task started later in jsonCallback shows its own dialog
	 * only when the request showed one.
	 */
	public void execute(boolean isShowProgress) {
		this.isShowProgress=isShowProgress;
		String completedTaskListUrl = WebApiHelper.getApiUrl() + METHOD;
		String params = "";
		params = params + "?deviceID="
				+ DeviceCapabilities.getDeviceId(act);
		params = params + "&userID=" + Storage.getInstance(act).getUser().getUserId();
		completedTaskListUrl = completedTaskListUrl + params;
		if (Utils.isOnLine(act)) {
			if (isShowProgress) {
				ProgressDialog dialog = Utils.getProgressDialog(act);
				// This dialog covers only the network call; parsing shows a second dialog in
				// ParseResultTask.
				aq.progress(dialog).ajax(completedTaskListUrl, JSONArray.class,
						this, "jsonCallback");
			} else {
				aq.ajax(completedTaskListUrl, JSONArray.class, this,
						"jsonCallback");
			}
		} else {
			JSONArray jsonArr=WebApiHelper.loadCacheArr(act, METHOD_KEY);
			// The empty url passed here is what makes onPostExecute attach the no-internet message
			// to cached results.
			jsonCallback("",jsonArr,null);
		}
	}

	public void jsonCallback(String url, JSONArray jsonArr, AjaxStatus status) {
		this.url = url;

		if (jsonArr != null) {
			WebApiHelper.saveCache(act, jsonArr, METHOD_KEY);
			ParseResultTask task=new ParseResultTask(isShowProgress);
			task.execute(jsonArr);
		} else {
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

	/**
	 * Runs the parsing off the UI thread; onPreExecute and onPostExecute run on the UI thread,
	 * where the dialog and listener are handled.
	 */
	class ParseResultTask extends AsyncTask<JSONArray, Void, ArrayList<TaskItem>> {
		
		ProgressDialog dialog;
		boolean isShowProgress = true;
		
		public ParseResultTask(boolean isShowProgress) {
			super();
			this.isShowProgress = isShowProgress;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (isShowProgress) {
				dialog = Utils.getProgressDialog(act);
				dialog.show();
			}
		}
		
		@Override
		protected ArrayList<TaskItem> doInBackground(JSONArray... params) {
			JSONArray jsonArr = params[0];
			ArrayList<TaskItem> result = new ArrayList<TaskItem>();
			for (int i=0; i<jsonArr.length(); i++) {
				JSONObject obj = jsonArr.optJSONObject(i);
				TaskItem item = null;
				if (obj != null) {
					int idReserved=parseValueInt(obj, "id");
					parseValueFloat(obj, "price");
					parseValueString(obj, "title");
					String stat=parseValueString(obj, "status");
					Date endDate=parseValueDate(obj, "updated_at");
					String rejectReason=parseValueString(obj, "reject_reason");
					JSONObject task = obj.optJSONObject("survey");
					// Entries that are not objects, or that have no survey object, produce no item
					// and are skipped.
					if (task != null) {
						item = parseTask(task);
						// The status and dates come from the outer reservation object, while the
						// task details come from the nested survey.
						item.setStatus(BaseRequest.getStatus(stat));
						item.setReservedTaskId(idReserved);
						item.setRejectedReason(rejectReason);
						item.setEndDate(endDate);
						
						if (item.getLat() != null && item.getLon() != null) {
							Location taskLocation = new Location("");
							taskLocation.setLatitude(item.getLat());
							taskLocation.setLongitude(item.getLon());
							// distanceTo returns metres; dividing by 1000 stores kilometres, so
							// 2500 m becomes 2.5.
							float dist=Storage.getInstance(act).getUser().getLastLocation().distanceTo(taskLocation);
							dist=dist/1000;
							Log.d("Distance Calc"," distance = "+dist);
							item.setDistance(dist);
						}						
					}
				}
				if (item != null) {
					result.add(item);
				}
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(ArrayList<TaskItem> result) {
			super.onPostExecute(result);
			
			if (dialog!=null) {
				dialog.dismiss();
			}
			
			if (mListener != null) {
				// An empty url means the parsed list is cached data, so it is delivered together
				// with the no-internet message.
				if (url.isEmpty()) {
					mListener.loadingCompleted(result,
							act.getString(R.string.no_internet_worning));					
				} else {
					mListener.loadingCompleted(result, "");
				}
			}			
		}		
	}	
}
