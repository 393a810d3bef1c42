package com.evmedex.streetbee.webapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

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

public class RegistrationRequest extends BaseRequest {

	private static final String METHOD = "register";
	private final static String METHOD_KEY = RegistrationRequest.class
			.getName();

	public interface RegistrationListener {
		public void loginCompleted(Boolean isLogin, String errorText);
	}
	
	private Activity act;
	private RegistrationListener mListener;
	private AQuery aq;
    /**
     * Kept from execute because this reply's email is not read; the user gets the address that was
     * sent.
     */
    private String email;

	public RegistrationRequest(Activity act, View root) {
		this.act = act;
		aq = new AQuery(act, root);
	}

	public void setLoginListener(RegistrationListener listen) {
		mListener = listen;
	}

	public void execute(String email, String pass, String refCode) {
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("deviceID", DeviceCapabilities.getDeviceId(act));
		// Unlike social login, email is always sent, even when empty.
		params.put("email", email);
		params.put("password", pass);
		params.put("reference", refCode);
        //init here, cause need stored after request
        this.email = email;

		if (Utils.isOnLine(act)) {
			ProgressDialog dialog = Utils.getProgressDialog(act);
			String url = WebApiHelper.getApiUrl() + METHOD;
			Log.d("URL", url);

			aq.progress(dialog).ajax(url, params, JSONObject.class, this,
					"jsonCallback");
		} else {
			// Offline nothing is sent and no cached reply stands for one; null reports the
			// offline warning.
			jsonCallback("", null, null);
		}
	}

	/**
	 * Called when the ajax request completes, or with null when offline.
	 * 
	 * @param url
	 *            The final callback url.
	 * @param json
	 *            The json object from the server
	 * @param status
	 *            The status object with information about the Ajax call.
	 */
	public void jsonCallback(String url, JSONObject json, AjaxStatus status) {
		if (json != null) {
			// The raw reply is cached under the class name before anything is parsed, whatever its
			// outcome.
			WebApiHelper.saveCache(act, json, METHOD_KEY);

			Boolean isLogin = false;
			String userId = this.parseUserId(json);
			String errText = this.parseError(json);
			// Only a non-empty user id counts as a login and updates the stored user.
			if (!userId.isEmpty()) {
				isLogin = true;
				Storage.getInstance(act).getUser().setUserId(userId);
                // This is the email from the latest execute call, so a second call before the
                // reply arrives replaces it.
                Storage.getInstance(act).getUser().setEmail(email);
				Storage.getInstance(act).getUser().setIsLogged(true);
			}
			if (mListener != null)
				mListener.loginCompleted(isLogin, errText);
		} else {
			// A null reply while still online counts as a failed request; no status code is shown.
			if (mListener != null)
				if (!Utils.isOnLine(act)) {
					mListener.loginCompleted(false,
							act.getString(R.string.no_internet_worning));
				} else {
					mListener.loginCompleted(false,
							act.getString(R.string.unexpected_error));
				}
		}
	}
}
