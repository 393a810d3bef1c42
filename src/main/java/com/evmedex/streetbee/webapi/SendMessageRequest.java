/*
 * Posts a chat message, with an optional photo, to the server's sendMessage method and reports the
 * outcome through SendMessageListener. execute builds the form fields from the stored user id and
 * the device id. Online, it starts an asynchronous AQuery call with a progress dialog. Offline, it
 * reports the no-internet text at once. AQuery later invokes jsonCallback by name, which turns the
 * reply into a success flag and error text.
 */
package com.evmedex.streetbee.webapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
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

public class SendMessageRequest extends BaseRequest {
    private static final String METHOD = "sendMessage";

    private Activity act;
    private AQuery aq;
    private SendMessageListener mListener;

    public SendMessageRequest(Activity act, View root) {
        this.act = act;
        aq = new AQuery(act, root);
    }

    public void setListener(SendMessageListener listen){
        mListener = listen;
    }

    /**
     * The full URL is the v1 API base plus "sendMessage". getApiUrl throws if setBaseURI was never
     * called.
     */
    public void execute(int discussionId, String message, Bitmap image) {
        String url = WebApiHelper.getApiUrl() + METHOD;

        String userId = Storage.getInstance(act).getUser().getUserId();
        String deviceId = DeviceCapabilities.getDeviceId(act);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("deviceID", deviceId);
        params.put("userID", userId);
        params.put("discussionId", discussionId);
        params.put("message", message);

        // The photo field is present only when an image is given; otherwise the message is sent as
        // text alone.
        if(image!= null){
            params.put("attached_photo", Utils.bmpToBytes(image));
        }

        if(Utils.isOnLine(act)){
            ProgressDialog pd = Utils.getProgressDialog(act);
            aq.progress(pd).ajax(url, params, JSONObject.class, this, "jsonCallback");
        }else{
            // The listener is called here without a null check, so setListener must be called
            // before execute.
            mListener.loadingCompleted(false, act.getString(R.string.no_internet_worning));
        }
    }

    /**
     * AQuery finds this method by the name passed to ajax, so its name and signature must stay as
     * they are. A null json yields the generic unexpected-error text.
     */
    public void jsonCallback(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            int result = parseValueInt(json, "result");
            String error  = parseError(json);
            boolean isSuccess = false;
            if(result==SUCCESS) isSuccess = true;
            if(mListener!= null){
                mListener.loadingCompleted(isSuccess, error);
            }
        }else {
            if(mListener!= null){
                mListener.loadingCompleted(false, act.getString(R.string.unexpected_error));
            }
        }
    }

    public interface SendMessageListener {
        void loadingCompleted(boolean success, String error);
    }
}
