/*
 * Loads the agreement text from the server's getTerms method, posting only the device id, and
 * passes the text and any error to a GetTermsListener. When offline, the last cached response is
 * used instead. If there is no cache, the text bundled in the app resources is returned together
 * with a no-internet warning.
 */
package com.evmedex.streetbee.webapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.evmedex.streetbee.utils.DeviceCapabilities;
import com.evmedex.streetbee.utils.Log;
import com.evmedex.streetbee.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ru.streetbee.app.R;

public class GetTermsRequest extends BaseRequest {

    private AQuery aq;
    private Activity act;
    private static final String METHOD = "getTerms";
    private static final String METHOD_KEY = GetTermsRequest.class.getName();

    private GetTermsListener mListener;

    public GetTermsRequest(Activity act, View root) {
        this.act = act;
        aq = new AQuery(act, root);
    }

    public void setListener(GetTermsListener listen) {
        mListener = listen;
    }

    public void execute() {
        Map<String, Object> params = new HashMap<>();
        params.put("deviceID", DeviceCapabilities.getDeviceId(act));

        if (Utils.isOnLine(act)) {
            ProgressDialog dialog = Utils.getProgressDialog(act);
            String url = WebApiHelper.getApiUrl() + METHOD ;
            Log.d("URL", url);
            // AQuery calls jsonCallback by name through reflection, so that method's name and
            // parameter types must stay as they are.
            aq.progress(dialog).ajax(url, params, JSONObject.class, this, "jsonCallback");
        } else {
            jsonCallback("", WebApiHelper.loadCache(act, METHOD_KEY), null);
        }

    }

    public void jsonCallback(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            // Every non-null response is cached, including one that carries an error, so a later
            // offline call replays it.
            WebApiHelper.saveCache(act, json, METHOD_KEY);
            // The error and the text are read independently, so the listener can receive both at
            // once.
            String errText = parseError(json);
            String text = parseValueString(json, "text");

            if (mListener != null) {
                mListener.getTermsCompleted(text, errText);
            }
        } else if (mListener != null) {
            if (!Utils.isOnLine(act)) {
                mListener.getTermsCompleted(act.getString(R.string.agreement_text),
                        act.getString(R.string.no_internet_worning));
            } else {
                // An online failure passes null text, so the caller has to handle a missing
                // agreement.
                mListener.getTermsCompleted(null, act.getString(R.string.unexpected_error));
            }
        }
    }

    public interface GetTermsListener {
        void getTermsCompleted(String text, String errorText);
    }
}
