/*
 * Sends a feedback message, made of an email address and text plus the device and user ids, to the
 * web API's sendFeedback method while a progress dialog is shown. execute posts the request
 * through AQuery, which calls jsonCallback by name on this object when the reply arrives, and
 * jsonCallback reports the outcome to the listener. When offline, no request is made and the
 * listener is told at once.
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

/**
 * Запрос на отправка сообщения о проблеме в интерфейсе
 */
public class SendFeedbackRequest extends BaseRequest {

    private Activity act;
    private AQuery aq;
    private SendFeedbackListener mListener;

    private static final String METHOD = "sendFeedback";

    public SendFeedbackRequest(Activity act, View root) {

        this.act = act;
        aq = new AQuery(act, root);
    }

    public void setListener(SendFeedbackListener listen) {
        mListener = listen;
    }

    public void execute(String email, String text) {
        String url = WebApiHelper.getApiUrl() + METHOD;
        String userId = Storage.getInstance(act).getUser().getUserId();
        String deviceId = DeviceCapabilities.getDeviceId(act);

        // Parameters are built before the online check, so Storage must already hold a user even
        // when the device is offline.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("deviceID", deviceId);
        params.put("userID", userId);
        params.put("email", email);
        params.put("text", text);

        if (Utils.isOnLine(act)) {
            ProgressDialog dialog = Utils.getProgressDialog(act);
            // AQuery finds the callback by reflection from the name 'jsonCallback', so that method
            // must stay public with this signature.
            aq.progress(dialog).ajax(url, params, JSONObject.class, this,
                    "jsonCallback");
        } else{
            if (mListener != null) {
                mListener.loadingCompleted(false, act.getString(R.string.no_internet_worning));
            }
        }
    }

    /**
     * Success depends only on the JSON result equalling SUCCESS, not on the HTTP code; a reply
     * with no JSON body gives the generic unexpected-error text.
     */
    public void jsonCallback(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            int result = parseValueInt(json, "result");
            String error = parseError(json);

            boolean isSuccess = false;
            if (result == SUCCESS) {
                isSuccess = true;
            }

            if (mListener != null) {
                mListener.loadingCompleted(isSuccess, error);
            }
        } else {
            if (mListener != null) {
                mListener.loadingCompleted(false, act.getString(R.string.unexpected_error));
            }
        }
    }

    public interface SendFeedbackListener {
        void loadingCompleted(boolean isSuccess, String error);
    }
}
