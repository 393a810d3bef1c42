/*
 * Asks the server to open a discussion for a reserved task, then reports success, the discussion
 * id and the task to a listener. execute posts the ids as form parameters through AQuery, which
 * calls jsonCallback by name. Each reply is cached under the class name plus the reserved task id,
 * so every task keeps its own saved reply. When offline, that saved reply is passed to
 * jsonCallback instead, and a null result falls into the error branch.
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ru.streetbee.app.R;

public class DiscussTaskRequest extends BaseRequest{
	private final static String METHOD="discussTask";
	private final static String METHOD_KEY=DiscussTaskRequest.class.getName();
	private Activity act;
	private DiscussTaskListener mListener;
	private AQuery aq;
	/**
	 * Needed in jsonCallback both to build the cache key and to hand the task back to the
	 * listener.
	 */
	private TaskItem mTask;
	
	public DiscussTaskRequest(Activity act, View root){
		this.act=act;
		aq = new AQuery(act, root);
	}
	
	public void setListener(DiscussTaskListener listen){
		mListener = listen;
	}
	
	public void execute(TaskItem item){
		mTask=item;
		String url=WebApiHelper.getApiUrl()+METHOD;
		String userId = Storage.getInstance(act).getUser().getUserId();
		String deviceId = DeviceCapabilities.getDeviceId(act);
		
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("deviceID", deviceId);
		params.put("userID", userId);
		params.put("reservedTaskId", item.getReservedTaskId());

		if(Utils.isOnLine(act)){
			ProgressDialog d = Utils.getProgressDialog(act);
			aq.progress(d).ajax(url, params, JSONObject.class, this, "jsonCallback");
		}
		else {
			// Offline, this task's last saved reply is replayed, so the listener can get success and
			// its discussionId without reaching the server.
			jsonCallback("", WebApiHelper.loadCache(act, METHOD_KEY + item.getReservedTaskId()), null);
		}
	}
	
	public void jsonCallback(String url, JSONObject json, AjaxStatus status){
		if (json != null) {
			WebApiHelper.saveCache(act, json, METHOD_KEY + mTask.getReservedTaskId());
			
			int result = parseValueInt(json, "result");
			String errText = parseError(json);
			int id=parseValueInt(json, "discussionId");

			// Success requires result to equal SUCCESS. The discussion id and error text are
			// passed whether or not it succeeds.
			boolean flag = false;

			if(result==SUCCESS){
				flag=true;
			}
			
			if (mListener != null){
				mListener.loadingCompleted(flag,id, errText, mTask);
			}
		}
		else {//not respond
			if (mListener != null){
				if(!Utils.isOnLine(act)){
					// In the failure branch the task argument is null and the id is -1, so
					// listeners cannot read the task there.
					mListener.loadingCompleted(false,-1, act.getString(R.string.no_internet_worning), null);
				}
				else {
					mListener.loadingCompleted(false,-1, act.getString(R.string.unexpected_error), null);
				}
			}
		}
	}
	
	public interface DiscussTaskListener{
		public void loadingCompleted(boolean success,int discussionId, String error, TaskItem task);
	}
}
