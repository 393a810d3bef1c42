/*
 * Requests tasks near a chosen point from the getTaskList API method and delivers parsed TaskItem
 * objects to a listener. _execute derives latitude, longitude and radius from SearchSettings,
 * using a map search point, a saved address or the last known location, and adds each to the query
 * string only when set. The JSON array reaches jsonCallback from AQuery when online or from the
 * cache when offline. It is cached, then parsed on a background thread by ParseResultTask, which
 * computes distances, marks each task vacant in the shared task cache and saves that cache. The
 * url field links the steps and is empty when the data came from the cache.
 */
package com.evmedex.streetbee.webapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.location.Location;
import android.os.AsyncTask;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.evmedex.streetbee.data.SearchSettings;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.data.TaskItem;
import com.evmedex.streetbee.data.savers.TaskCache;
import com.evmedex.streetbee.utils.DeviceCapabilities;
import com.evmedex.streetbee.utils.Log;
import com.evmedex.streetbee.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.streetbee.app.R;

public class GetTaskListRequest extends BaseRequest {

	public interface GetTaskListListener {
		public void loadingCompleted(ArrayList<TaskItem> items);

		public void loadingFailed(String error);
	}

	private final static String METHOD_KEY = GetTaskListRequest.class.getName();
	private static final String METHOD = "getTaskList";

	private Activity act;
	private GetTaskListListener mListener;
	private AQuery aq;
	private Storage s;
	private String url;
	/**
	 * Set by execute or executeSilent and reused by jsonCallback, so it controls both the network
	 * progress dialog and the parsing dialog.
	 */
	private boolean showDialog = true;

	public GetTaskListRequest(Activity act, View root) {
		this.act = act;
		aq = new AQuery(act, root);
		s = Storage.getInstance(act);
	}

	public void setTaskListListener(GetTaskListListener listen) {
		mListener = listen;
	}

	public void executeSilent(SearchSettings searchSettings) {
		showDialog = false;
		_execute(searchSettings);
	}

	public void execute(SearchSettings searchSettings) {
		showDialog = true;
		_execute(searchSettings);
	}

	private void _execute(SearchSettings searchSettings) {

		Float userLat = null;
		Float userLng = null;
		Float filterLat = null;
		Float filterLng = null;
		Float radius = null;

		if (searchSettings.isMapSearch()) {
			// search from specific point
			if (searchSettings.getSerachPoint() != null) {
				Double lat = searchSettings.getSerachPoint().getLat();
				Double lng = searchSettings.getSerachPoint().getLon();
				filterLat = lat.floatValue();
				filterLng = lng.floatValue();

				userLat = lat.floatValue();
				userLng = lng.floatValue();
			}
			// For example a current radius of 7500 becomes 7.5; map search sends the search point
			// as both the filter and the user coordinates, or neither when no point is set.
			radius = searchSettings.getCurrentRadius() / 1000; // meters
																		// to
																		// km

			Log.d("Search Point ", "lat: " + filterLat + "   long:" + filterLng
					+ " radius: " + radius);

		} else {
			// Outside map search the location choice picks the coordinates; CURRENT_PLACE with no
			// known last location, or any other choice, leaves them null so they are left out of
			// the URL.
			switch (searchSettings.getLocation()) {
			case ADDRESS_1: {
				userLat = s.getUser().getPersanalInfo()
						.getAddres1().getLat().floatValue();
				userLng = s.getUser().getPersanalInfo()
						.getAddres1().getLng().floatValue();
				break;
			}
			case ADDRESS_2: {
				userLat = s.getUser().getPersanalInfo()
						.getAddres2().getLat().floatValue();
				userLng = s.getUser().getPersanalInfo()
						.getAddres2().getLng().floatValue();
				break;
			}
			case CURRENT_PLACE: {
				if (s.getUser().getLastLocation() != null) {
					Double lat = s.getUser().getLastLocation().getLatitude();
					Double lng = s.getUser().getLastLocation().getLongitude();
					userLat = lat.floatValue();
					userLng = lng.floatValue();
				}
				break;
			}
			default:
				break;
			}

			filterLat = userLat;
			filterLng = userLng;

			// setup only for my location
			switch (searchSettings.getRadius()) {
			case KM_3: {
				radius = 3f;
				break;
			}
			case KM_5: {
				radius = 5f;
				break;
			}
			case KM_10: {
				radius = 10f;
				break;
			}
			// Any other radius choice leaves radius null, so no radius parameter is sent.
			default:
				break;
			}
		}

		// Caps the radius at 25 whichever path set it, e.g. a map radius of 40000 becomes 40 and
		// then 25.
		if (radius != null && radius > 25)
			radius = 25f;

		url = WebApiHelper.getApiUrl() + METHOD;

		String params = "";
		params += "?deviceID=" + DeviceCapabilities.getDeviceId(act);
		params += "&userID="
				+ Storage.getInstance(act).getUser().getUserId();
		// Each coordinate parameter is included only when known, so the server may receive just
		// deviceID and userID.
		if (filterLat != null)
			params += "&latitude_filter=" + filterLat;

		if (filterLng != null)
			params += "&longitude_filter=" + filterLng;

		if (userLat != null)
			params += "&latitude=" + userLat;

		if (userLng != null)
			params += "&longitude=" + userLng;

		if (radius != null)
			params += "&radius=" + radius;

		url = url + params;

		Log.d("GetTaskList", "url = " + url);
		if (Utils.isOnLine(act)) {
			if (showDialog) {
				ProgressDialog dialog = Utils.getProgressDialog(act);
				aq.progress(dialog).ajax(url, JSONArray.class, this,
						"jsonCallback");
			} else {
				aq.ajax(url, JSONArray.class, this, "jsonCallback");
			}
		} else {
			// Offline, the cached array goes to jsonCallback with an empty url and null status,
			// and that empty url later makes onPostExecute report both the cached list and a
			// no-internet failure.
			jsonCallback("",
					WebApiHelper.loadCacheArr(act, METHOD_KEY),
					null);
		}
	}

	public void jsonCallback(String url, JSONArray jsonArr, AjaxStatus status) {

		if (jsonArr != null) {
			// An empty url, from the offline path, tells onPostExecute that the list is cached.
			this.url = url;
			// Online responses overwrite the cache here; cached data is written back unchanged.
			WebApiHelper.saveCache(act, jsonArr, METHOD_KEY);
			ParseResultTask task = new ParseResultTask(showDialog);
			task.execute(jsonArr);
		} else if (mListener != null) {
			if (!Utils.isOnLine(act)) {
				mListener.loadingFailed(act
						.getString(R.string.no_internet_worning));

			} else {
				// An online failure passes an empty error string rather than a message.
				mListener.loadingFailed("");
			}
		}
	}

	/**
	 * doInBackground runs off the UI thread, while onPreExecute and onPostExecute run on it, which
	 * is where the dialog and the listener are touched.
	 */
	class ParseResultTask extends AsyncTask<JSONArray, Void, ArrayList<TaskItem>> {
		ProgressDialog dialog;
		boolean isShowProgress = true;

		public ParseResultTask(boolean isShowProgress) {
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
			// When no location is known this is null, distanceTo then throws inside the try below,
			// and the item keeps no distance.
			Location userLocation = s.getUser().getLastLocation();
			TaskCache taskCache = s.getTaskCache();

			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject obj = jsonArr.optJSONObject(i);
				TaskItem item = null;
				if (obj != null) {
					item = parseTask(obj);
				}
				if (item != null) {
					if (item.getLat() != null && item.getLon() != null) {
						try {
							Location taskLocation = new Location("");
							taskLocation.setLatitude(item.getLat());
							taskLocation.setLongitude(item.getLon());
							float distance = userLocation
									.distanceTo(taskLocation);
							// distanceTo returns meters, stored as kilometers: 2500 becomes 2.5.
							item.setDistance(distance / 1000);
						} catch (Exception e) {

						}
					}
					
					if(s!=null && taskCache!=null){
						// Every task returned is recorded as VACANT in the shared task cache,
						// which is saved once after the loop.
						taskCache.setStatus(TaskItem.TaskStatus.VACANT, item.getId());
					}
					result.add(item);
				}
			}
			s.saveTaskCache();
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<TaskItem> result) {
			super.onPostExecute(result);
			try{
				if (dialog != null)
					dialog.dismiss();
				// An empty url means the list came from the cache. Exceptions such as dismissing the
				// dialog of a finished activity are swallowed.
				if (mListener != null && !url.isEmpty()) {
					mListener.loadingCompleted(result);
				} else if (mListener != null && url.isEmpty()) {
					mListener.loadingCompleted(result);
					mListener.loadingFailed(act
							.getString(R.string.no_internet_worning));
				}
			} catch(Exception e){
				
			}
		}
	}

}
