/*
 * Signs a user in through the server's login method, posting the device id, email and password as
 * form parameters. When the reply carries a user id, jsonCallback stores that id, the email and a
 * logged-in flag in the shared Storage before notifying the LoginListener. When offline there is
 * no cached fallback: jsonCallback is called with no JSON, so the listener always receives a
 * failure with the no-internet warning.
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

public class LoginRequest extends BaseRequest {

    private AQuery aq;
    private Activity act;
    private static final String METHOD = "login";
    private static final String METHOD_KEY = LoginRequest.class.getName();

    private String email;

    private LoginListener mListener;

    public LoginRequest(Activity act, View root) {
        this.act = act;
        aq = new AQuery(act, root);
    }

    public void setLoginListener(LoginListener listen) {
        mListener = listen;
    }

    public void execute(String email, String pass) {
        Map<String, Object> params = new HashMap<>();
        params.put("deviceID", DeviceCapabilities.getDeviceId(act));
        params.put("email", email);
        params.put("password", pass);

        // The email is kept so that jsonCallback can store it once the reply arrives.
        this.email = email;

        if (Utils.isOnLine(act)) {
            ProgressDialog dialog = Utils.getProgressDialog(act);
            String url = WebApiHelper.getApiUrl() + METHOD ;
            Log.d("URL", url);
            // AQuery calls jsonCallback by name through reflection, so its name and parameter
            // types must stay as they are.
            aq.progress(dialog).ajax(url, params, JSONObject.class, this, "jsonCallback");
        } else {
            jsonCallback("", null, null);
        }
    }

    public void jsonCallback(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            // The reply is cached under the class name, but nothing in this class reads it back.
            WebApiHelper.saveCache(act, json, METHOD_KEY);
            Boolean isLogin = false;
            String userId = parseUserId(json);
            String errText = parseError(json);

            // An empty user id means the login failed, and the server's error text is passed on
            // either way.
            if (!userId.isEmpty()) {
                isLogin = true;
                Storage.getInstance(act).getUser().setUserId(userId);
                Storage.getInstance(act).getUser().setEmail(email);
                Storage.getInstance(act).getUser().setIsLogged(true);
            }

            if (mListener != null) {
                mListener.loginCompleted(isLogin, errText);
            }
        } else if (mListener != null) {
            if (!Utils.isOnLine(act)) {
                mListener.loginCompleted(false, act.getString(R.string.no_internet_worning));
            } else {
                // Online with no JSON, which means a failed or unreadable reply, the listener gets
                // a generic error message.
                mListener.loginCompleted(false, act.getString(R.string.unexpected_error));
            }
        }
    }

    public interface LoginListener {
        void loginCompleted(Boolean isLogin, String errorText);
    }
}
