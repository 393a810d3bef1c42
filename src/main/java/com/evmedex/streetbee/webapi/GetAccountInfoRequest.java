/*
 * Loads the user's account summary (balances, earnings, score, job counts and badge list) into an
 * AccountInfo for a listener. execute posts the device and user ids through AQuery, which calls
 * jsonCallback by name. Every reply is cached under the class name. When offline, the last cached
 * reply is passed to jsonCallback instead, so the previous figures can be shown. If that load
 * returns null, the listener receives null info and the no-internet text.
 */
package com.evmedex.streetbee.webapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.model.AccountInfo;
import com.evmedex.streetbee.model.BageStatus;
import com.evmedex.streetbee.utils.DeviceCapabilities;
import com.evmedex.streetbee.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.streetbee.app.R;

public class GetAccountInfoRequest extends BaseRequest{
	private final static String METHOD="getAccountInfo";
	private final static String METHOD_KEY=GetAccountInfoRequest.class.getName();
	private Activity act;
	private GetAccountInfoListener mListener;
	private AQuery aq;
	
	public GetAccountInfoRequest(Activity act, View root){
		this.act=act;
		aq = new AQuery(act, root);
	}
	
	public void setListener(GetAccountInfoListener listen){
		mListener = listen;
	}
	
	public void execute(){
		String url=WebApiHelper.getApiUrl()+METHOD;
		String userId = Storage.getInstance(act).getUser().getUserId();
		String deviceId = DeviceCapabilities.getDeviceId(act);
		
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("deviceID", deviceId);
		params.put("userID", userId);

		if(Utils.isOnLine(act)){
			ProgressDialog d = Utils.getProgressDialog(act);
			aq.progress(d).ajax(url, params, JSONObject.class, this, "jsonCallback");
		}
		else {
			// The replayed reply goes through jsonCallback like a fresh one, so it is also written
			// back with saveCache.
			jsonCallback("", WebApiHelper.loadCache(act, METHOD_KEY), null);
		}
	}
	
	public void jsonCallback(String url, JSONObject json, AjaxStatus status){
		if (json != null) {
			WebApiHelper.saveCache(act, json, METHOD_KEY);
			
			AccountInfo info = new AccountInfo();
			
			String balance_currency = parseValueString(json, "balance_currency");
			// Money amounts and the score are read with parseValueFloat and stored as doubles in
			// AccountInfo.
			double balance = parseValueFloat(json, "balance");
			double month_earned = parseValueFloat(json, "month_earned");
			double total_earned = parseValueFloat(json, "total_earned");
			double agent_score=parseValueFloat(json, "agent_score");
			int jobs_accepted_count=parseValueInt(json, "jobs_accepted_count");
			int jobs_completed_count=parseValueInt(json, "jobs_completed_count");
			
			//Array bage_status
			JSONArray statusArr = json.optJSONArray("status");
			ArrayList<BageStatus> bgStatus = new ArrayList<BageStatus>();
			if (statusArr != null) {								
					for (int i = 0; i < statusArr.length(); i++) {
						JSONObject obj = statusArr.optJSONObject(i);
						if (obj != null) {
							String image = obj.optString("image");
							String title= obj.optString("title");
							bgStatus.add(new BageStatus(WebApiHelper.getImgUrl(image), title));
						}
					}
			}
			
			info.setBalance_currency(balance_currency);
			info.setBalance(balance);
			info.setMonth_earned(month_earned);
			info.setTotal_earned(total_earned);
			info.setAgent_score(agent_score);
			info.setJobs_accepted_count(jobs_accepted_count);
			info.setJobs_completed_count(jobs_completed_count);
			info.setStatus(bgStatus);
			
			if (mListener != null){
					// An empty error string marks success; failure is signalled by null info.
					mListener.loadingCompleted(info, "");
			}
		}
		else {//not respond
			if (mListener != null){
				if(!Utils.isOnLine(act)){
					mListener.loadingCompleted(null, act.getString(R.string.no_internet_worning));
				}
				else {
					mListener.loadingCompleted(null, act.getString(R.string.unexpected_error));
				}
			}
		}
	}
	
	public interface GetAccountInfoListener{
		public void loadingCompleted(AccountInfo info, String error);
	}
}
