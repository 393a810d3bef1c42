/*
 * Sends a password-reset request for an email address and reports the outcome to a listener.
 * execute posts the device id and email through AQuery, which calls jsonCallback by name. With no
 * network the listener is told at once and nothing is sent.
 */
package com.evmedex.streetbee.webapi;

import android.app.Activity;
import android.app.ProgressDialog;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.evmedex.streetbee.utils.DeviceCapabilities;
import com.evmedex.streetbee.utils.Log;
import com.evmedex.streetbee.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ru.streetbee.app.R;

public class ForgotPasswordRequest extends BaseRequest{
	private final static String METHOD="forgotPassword";
	private Activity act;
	private ForgotPasswordListener mListener;
	private AQuery aq;
	
	public ForgotPasswordRequest(Activity act){
		this.act=act;
		aq = new AQuery(act);
	}
	
	public void setListener(ForgotPasswordListener listen){
		mListener = listen;
	}
	
	public void execute(String email){
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("deviceID", DeviceCapabilities.getDeviceId(act));
		params.put("email", email);	
		
		if(Utils.isOnLine(act)){
			ProgressDialog d = Utils.getProgressDialog(act);
			String url = WebApiHelper.getApiUrl()+METHOD;
			Log.d("URL", url);
			aq.progress(d).ajax(url, params, JSONObject.class, this, "jsonCallback");
		}
		else {
			mListener.forgotPasswordCompleted(false, act.getString(R.string.no_internet_worning));
		}
	}
	
	public void jsonCallback(String url, JSONObject json, AjaxStatus status){
		if (json != null) {
			String errText = parseError(json);
			int result = parseResult(json);
			
			if (mListener != null){
				if(result==SUCCESS){
					// On success the listener gets a fixed "restored" text from resources rather
					// than text from the server. Any other result passes on the server's error
					// text.
					mListener.forgotPasswordCompleted(true, act.getString(R.string.forgot_pass_restored));
				}
				else {
					mListener.forgotPasswordCompleted(false, errText);
				}
			}
		}
		else {//not respond
			if (mListener != null){
				// No reply at all gives the generic unexpected-error text; unlike the other
				// requests here, the network is not checked again.
				mListener.forgotPasswordCompleted(false, act.getString(R.string.unexpected_error));
			}
		}
	}
	
	public interface ForgotPasswordListener{
		public void forgotPasswordCompleted(Boolean registration, String error);
	}
}
