/*
 * Asks the web API to log out the stored user on this device and reports success or failure to a
 * listener. execute sends the device id and stored user id through AQuery, which calls
 * jsonCallback by name with the reply; offline it reports the no-internet text at once and sends
 * nothing.
 */
package com.evmedex.streetbee.webapi;

import android.app.Activity;
import android.app.ProgressDialog;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.utils.DeviceCapabilities;
import com.evmedex.streetbee.utils.Log;
import com.evmedex.streetbee.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ru.streetbee.app.R;

public class LogoutRequest extends BaseRequest {

	private static final String METHOD = "logout";
	
	public interface LogoutListener {
		public void logoutCompleted(Boolean success, String text);
	}
	
	private Activity act;
	private LogoutListener mListener;
	private AQuery aq;

	public LogoutRequest(Activity act) {
		this.act = act;
		aq = new AQuery(act);
	}

	public void setListener(LogoutListener listen) {
		mListener = listen;
	}

	public void execute() {
		String userId = Storage.getInstance(act).getUser().getUserId();
		String deviceId = DeviceCapabilities.getDeviceId(act);
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("deviceID", deviceId);
		// The user id is read from Storage; nothing here clears the stored user afterwards.
		params.put("userID", userId);

		if (Utils.isOnLine(act)) {
			ProgressDialog dialog = Utils.getProgressDialog(act);
			String url = WebApiHelper.getApiUrl() + METHOD;
			Log.d("URL", url);

			aq.progress(dialog).ajax(url, params, JSONObject.class, this,"jsonCallback");
		} else {
			mListener.logoutCompleted(false, act.getString(R.string.no_internet_worning));
		}
	}

	public void jsonCallback(String url, JSONObject json, AjaxStatus status) { 
		if (json != null) {
			String errText = this.parseError(json);
			int result = this.parseResult(json);
			
			if (mListener != null) {
				// Success means parseResult equals the SUCCESS code; the parsed error text is
				// passed on either way.
				if (result == SUCCESS) {
					mListener.logoutCompleted(true, errText);
				} else {
					mListener.logoutCompleted(false, errText);
				} 
			}
		} else {
			// A null reply is reported as the unexpected-error text, without a status code.
			if (mListener != null) 
				mListener.logoutCompleted(false, act.getString(R.string.unexpected_error));
		}
	}
}
