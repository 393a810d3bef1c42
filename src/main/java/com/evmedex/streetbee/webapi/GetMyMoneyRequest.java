/*
 * Submits a payout request: amount, payment system id and account are posted together with the
 * device and user IDs while a progress dialog shows. The listener receives a success flag and
 * error text. Nothing is cached, so when offline the request fails at once.
 */
package com.evmedex.streetbee.webapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.utils.DeviceCapabilities;
import com.evmedex.streetbee.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ru.streetbee.app.R;

public class GetMyMoneyRequest extends BaseRequest {
	private AQuery aq;
	private Activity act;
	private final static String METHOD = "getMyMoney";

	public GetMyMoneyRequest(Activity act, View root) {
		this.act = act;
		this.aq = new AQuery(act, root);
	}

	public interface GetMyMoneyListener {
		public void loadingCompleted(boolean isSuccess,
				String errorMessage);
	}

	private GetMyMoneyListener mListener;

	public void setListener(GetMyMoneyListener listen) {
		mListener = listen;
	}
	
	public void execute(double amount, String systemId, String account) {
		String getMyMoneyUrl = WebApiHelper.getApiUrl() + METHOD;
		String userId= Storage.getInstance(act).getUser().getUserId();
		String deviceId=DeviceCapabilities.getDeviceId(act);
		
		Map<String, Object> params=new HashMap<String, Object>();
		params.put("deviceID", deviceId);
		params.put("userID", userId);
		params.put("systemId", systemId);
		params.put("amount", amount);
		params.put("account", account);
		
		if (Utils.isOnLine(act)) {
			ProgressDialog dialog = Utils.getProgressDialog(act);
			aq.progress(dialog).ajax(getMyMoneyUrl, params, JSONObject.class, this, "jsonCallback");
		} else {
			// The listener is called without a null check, so setListener must come before
			// execute.
			mListener.loadingCompleted(false,act.getString(R.string.no_internet_worning));
		}
	}
	
	public void jsonCallback(String url, JSONObject json, AjaxStatus status) {
		if (json != null) {
			// Only a result equal to SUCCESS counts as success. The text from parseError is passed
			// on whatever the result is.
			int result=parseValueInt(json, "result");
			String error=parseError(json);
			boolean isSuccess=false;
			
			if (result == SUCCESS) isSuccess=true;
			
			if (mListener != null) {
				mListener.loadingCompleted(isSuccess,error);
			}			
		} else {
			if (mListener != null) {
				// A null response, from any request failure, is reported as failure with the
				// generic error text.
				mListener.loadingCompleted(false,act.getString(R.string.unexpected_error));
			}
		}
	}
}
