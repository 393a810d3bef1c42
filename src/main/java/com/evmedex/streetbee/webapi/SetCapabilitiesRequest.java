/*
 * Reports the device's push token, user id and hardware features to the server's setCapabilities
 * method. execute gathers the values into a form map and, only while online, starts an AQuery call
 * with no progress dialog. jsonCallback then turns the reply into a flag and text for
 * SetCapabilitiesListener. Offline, nothing is sent and the listener is not called. A listener is
 * optional, since every callback path checks it for null.
 */
package com.evmedex.streetbee.webapi;

import android.content.Context;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.google.firebase.iid.FirebaseInstanceId;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.utils.DeviceCapabilities;
import com.evmedex.streetbee.utils.Log;
import com.evmedex.streetbee.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ru.streetbee.app.R;

public class SetCapabilitiesRequest extends BaseRequest {
    private static final String METHOD = "setCapabilities";

    private Context context;
    private AQuery aq;

    private SetCapabilitiesListener mListener;


    public SetCapabilitiesRequest(Context context) {
        this.context = context;
        aq = new AQuery(context);
    }

    public void setListener(SetCapabilitiesListener listen) {
        mListener = listen;
    }

    public void execute() {
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("fcm_token", FirebaseInstanceId.getInstance().getToken());

        String userId = Storage.getInstance(context).getUser().getUserId();
        // Without a user id, the request carries only the token and capabilities, and the userID
        // field is left out rather than sent empty. getUserId must not return null here.
        if (userId.isEmpty() == false) {
            params.put("userID", userId);
        }
        params.put("gps", DeviceCapabilities.hasGPS(context));
        params.put("compass", DeviceCapabilities.hasCompass(context));
        params.put("photo", DeviceCapabilities.hasPhotoVideo(context));
        // Photo and video come from the same probe, so both fields always carry the same value.
        params.put("video", DeviceCapabilities.hasPhotoVideo(context));
        params.put("audio", DeviceCapabilities.hasAudio(context));
        params.put("accelerometer", DeviceCapabilities.hasAccelerometer(context));
        params.put("gyroscope", DeviceCapabilities.hasGyroscope(context));

        if (Utils.isOnLine(context)) {
            String url = WebApiHelper.getApiUrl() + METHOD;
            Log.d("URL", url);
            aq.ajax(url, params, JSONObject.class, this, "jsonCallback");
        }
    }

    public void jsonCallback(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            String errText = parseError(json);
            int result = parseResult(json);
            if (mListener != null) {
                if (result == SUCCESS) {
                    // The error text is passed on success too, so listeners receive whatever
                    // parseError returns for a successful reply.
                    mListener.setCapabilitiesCompleted(true, errText);
                } else {
                    mListener.setCapabilitiesCompleted(false, errText);
                }

            }
        } else {
            if (mListener != null) {
                mListener.setCapabilitiesCompleted(false, context.getString(R.string.unexpected_error));
            }
        }
    }

    public interface SetCapabilitiesListener {
        void setCapabilitiesCompleted(Boolean isSuccessfull, String message);
    }
}
