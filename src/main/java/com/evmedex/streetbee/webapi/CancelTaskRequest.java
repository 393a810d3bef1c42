/*
 * Cancels a reserved task on the server and reports the result to a listener, along with the task
 * passed to execute. execute builds a GET URL carrying the device, user and reserved task ids, and
 * AQuery, showing a progress dialog, calls jsonCallback by name with the reply. When there is no
 * network, execute skips the request and goes straight to the failure branch of jsonCallback.
 */
package com.evmedex.streetbee.webapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.data.TaskItem;
import com.evmedex.streetbee.utils.DeviceCapabilities;
import com.evmedex.streetbee.utils.Utils;

import org.json.JSONObject;

import ru.streetbee.app.R;

public class CancelTaskRequest extends BaseRequest{
	private final static String METHOD="cancelTask";
	private final static String METHOD_KEY=CancelTaskRequest.class.getName();
	private Activity act;
	private CancelTaskListener mListener;
	private AQuery aq;
	/**
	 * Kept from execute so that the asynchronous reply can be paired with the task it was about.
	 */
	private TaskItem item;
	
	public CancelTaskRequest(Activity act, View root){
		this.act=act;
		aq = new AQuery(act, root);
	}
	
	public void setTaskListener(CancelTaskListener listen){
		mListener = listen;
	}
	
	public void execute(TaskItem item){
		this.item=item;
		String url=WebApiHelper.getApiUrl()+METHOD;
		String userId = Storage.getInstance(act).getUser().getUserId();
		String deviceId = DeviceCapabilities.getDeviceId(act);
		String taskId=item.getReservedTaskId()+"";
		
		// Values are appended to the query string as they are, so the URL becomes
		// …cancelTask?deviceID=d&userID=u&reservedTaskId=42.
		String params="";
		
		params+="?deviceID="+deviceId;
		params+="&userID="+userId;
		params+="&reservedTaskId="+taskId;
		
		url+=params;
		
		if(Utils.isOnLine(act)){
			ProgressDialog d = Utils.getProgressDialog(act);
			aq.progress(d).ajax(url, JSONObject.class, this, "jsonCallback");
		}
		else {
			// A null reply with no network leads to the no-internet message in jsonCallback.
			jsonCallback("", null, null);
		}
	}
	
	public void jsonCallback(String url, JSONObject json, AjaxStatus status){
		if (json != null) {
			WebApiHelper.saveCache(act, json, METHOD_KEY);
			int cancelled = parseValueInt(json, "cancelled");
			String errText = parseError(json);
			
			if (mListener != null){
				// Only a "cancelled" value of exactly 1 counts as success; any other value passes
				// on the server's error text.
				if(cancelled==1){
					mListener.cancelTaskCompleted(true, item, "");
				}
				else {
					mListener.cancelTaskCompleted(false, item, errText);
				}
				
			}
		}
		else {//not respond
			if (mListener != null){
				if(!Utils.isOnLine(act)){
					mListener.cancelTaskCompleted(false, item, act.getString(R.string.no_internet_worning));
				}
				else {
					mListener.cancelTaskCompleted(false, item, act.getString(R.string.unexpected_error));
				}
			}
		}
	}
	
	public interface CancelTaskListener{
		public void cancelTaskCompleted(Boolean success, TaskItem item, String error);
	}
}
