/*
 * Asks the server to reserve a task for the current user and device, and reports the outcome
 * through ApplyForTaskListener. execute keeps the task in a field, builds a GET URL with device,
 * user, task id and local time, and either sends it through AQuery or, when offline, calls
 * jsonCallback itself with null. jsonCallback caches any JSON reply, writes the deadline and
 * reserved id into the task on confirmation, and otherwise passes back the server's error text or
 * an HTTP or network code. Because the task lives in a field, each instance serves one request at
 * a time.
 */
package com.evmedex.streetbee.webapi;

import android.app.Activity;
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
import java.util.Date;

import org.json.JSONObject;

public class ApplyForTaskRequest extends BaseRequest {
	public interface ApplyForTaskListener {
		void applyForTaskCompleted(Boolean confirmed, TaskItem item, String error, int code);
	}

	private ApplyForTaskListener mListener;
	private Activity act;
	private AQuery aq;
	private static final String METHOD = "applyForTask";
	private static final String METHOD_KEY = ApplyForTaskRequest.class.getName();
	private TaskItem item;
	
	public ApplyForTaskRequest(Activity activity, View root) {
		act = activity;
		aq = new AQuery(act, root);
	}

	public void setTaskListener(ApplyForTaskListener listen) {
		mListener = listen;
	}

	public void execute(TaskItem it) {
		item = it;
		String url = WebApiHelper.getApiUrl() + METHOD;

		String userId = Storage.getInstance(act).getUser().getUserId();
		String deviceId = DeviceCapabilities.getDeviceId(act);
		String taskId = item.getId()+"";


        Date now = new Date();
        // The Z pattern adds an offset such as +0300; encoding turns '+' into %2B so the server
        // does not read it as a space.
        String formattedDate  = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(now);
        Log.d("NOW date",formattedDate);

		String params = "";
		params += "?deviceID=" + deviceId;
		params += "&userID=" + userId;
		params += "&taskId=" + taskId;
        params += "&local_time=" + URLEncoder.encode(formattedDate);
		url += params;

		if(Utils.isOnLine(act)) {
			// AQuery calls jsonCallback by name through reflection, so its name and parameter list
			// must stay as they are.
			aq.ajax(url, JSONObject.class, this, "jsonCallback");
		} else {
			// The offline path sends no request; with a null status the listener receives
			// AjaxStatus.NETWORK_ERROR.
			jsonCallback("", null, null);
		}
	}

	public void jsonCallback(String url, JSONObject json, AjaxStatus status) {
		if(json != null) {
			WebApiHelper.saveCache(act, json, METHOD_KEY);
			int confirmed = parseValueInt(json,"confirmed");
			Date deadline = parseValueDate(json,"deadline");
			int reservedTaskId = parseValueInt(json,"reservedTaskId");
			String errText = parseError(json);			
			
			if(mListener != null) {
				// Only confirmed == 1 counts as success. Whenever a JSON reply arrived the code is
				// -1; real codes come only from the no-JSON branch.
				if(confirmed==1){
					item.setDeadline(deadline);
					item.setReservedTaskId(reservedTaskId);
					mListener.applyForTaskCompleted(true, item, null,-1);
				} else{
					mListener.applyForTaskCompleted(false, item, errText,-1);
				}
			}
		} else {
			if(mListener != null) {
				if(status != null){
					mListener.applyForTaskCompleted(false, item, null, status.getCode());					
				}else{
					mListener.applyForTaskCompleted(false, item, null, AjaxStatus.NETWORK_ERROR);					
				}
			}
		}
	}

}
