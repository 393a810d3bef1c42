/*
 * Sends a social-network login to the web API and reports the outcome to one listener. execute
 * builds the form parameters and, when online, posts them through AQuery with a progress dialog,
 * naming jsonCallback as the reply method; offline it calls jsonCallback directly with null.
 * jsonCallback caches any reply, marks the stored user as logged in when the reply carries a user
 * id, and flags an unregistered account so the caller can offer registration.
 */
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

public class LoginSocialRequest extends BaseRequest {

	private static final String METHOD = "loginSocial";
	/**
	 * The fully qualified class name serves as the cache key, so this reply is stored apart from
	 * other request classes.
	 */
	private final static String METHOD_KEY = LoginSocialRequest.class
			.getName();

	public interface LoginSocialListener {
		public void loginSocialCompleted(Boolean isLogin, String errorText, Boolean shouldRegister);
	}
	
	private Activity act;
	private LoginSocialListener mListener;
	private AQuery aq;

	public LoginSocialRequest(Activity act, View root) {
		this.act = act;
		aq = new AQuery(act, root);
	}

	public void setLoginListener(LoginSocialListener listen) {
		mListener = listen;
	}

	public void execute(String email, String socialNetwork, String socialId, String socialSecret) {
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("deviceID", DeviceCapabilities.getDeviceId(act));
		// An empty email is left out of the request instead of being sent as an empty value.
		if (!email.isEmpty())
			params.put("email", email);
		params.put("socialNetwork", socialNetwork);
		params.put("socialId", socialId);
		params.put("socialSecret", socialSecret);

		if (Utils.isOnLine(act)) {
			ProgressDialog dialog = Utils.getProgressDialog(act);
			String url = WebApiHelper.getApiUrl() + METHOD;
			Log.d("URL", url);

			// AQuery looks up jsonCallback on this object by name, so renaming it or changing its
			// parameters breaks the reply path.
			aq.progress(dialog).ajax(url, params, JSONObject.class, this,"jsonCallback");
		} else {
			// Offline nothing is sent and no cached reply stands for one; null reports the
			// offline warning.
			jsonCallback("", null, null);
		}
	}

	/**
	 * Called when the ajax request completes, or with null when offline.
	 * 
	 * @param url  The final callback url. 
	 * @param json The json object from the server
	 * @param status The status object with information about the Ajax call.
	 */
	public void jsonCallback(String url, JSONObject json, AjaxStatus status) { 
		if (json != null) {
			WebApiHelper.saveCache(act, json, METHOD_KEY);
			
			Boolean isLogin = false;
			String userId = this.parseUserId(json);
			String errText = this.parseError(json);
			String userEmail = json.optString("email");
			// Login succeeds only with a non-empty user id, and only then are the stored user's
			// id, email and logged-in flag set.
			if (!userId.isEmpty()) {
				isLogin = true;
				Storage.getInstance(act).getUser().setUserId(userId);
				Storage.getInstance(act).getUser().setEmail(userEmail);
				Storage.getInstance(act).getUser().setIsLogged(true);
			}
			
			boolean shouldRegistred = false;
			// optInt gives 0 for a missing field, so only an explicit 1 marks the account
			// unregistered; the not-registered text then replaces any parsed error.
			if (json.optInt("unregistered") == 1) {
				shouldRegistred = true; 
				errText = act.getString(R.string.social_user_not_registred);
			}
			
			if (mListener != null)
				mListener.loginSocialCompleted(isLogin, errText, shouldRegistred);
		} else {
			if (mListener != null)
				if (!Utils.isOnLine(act)) {
					mListener.loginSocialCompleted(false, act.getString(R.string.no_internet_worning), false);
				} else {
					mListener.loginSocialCompleted(false, act.getString(R.string.unexpected_error) + "(code:" + status.getCode() + ")", false);
				}
		}
	}
}
