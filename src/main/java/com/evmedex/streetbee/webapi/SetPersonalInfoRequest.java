/*
 * Uploads the user's profile and caches the server's reply under the class name. execute flattens
 * PersonalInfo into form fields, with numbered groups for the two addresses. Online, it posts them
 * through AQuery with a progress dialog; offline, it feeds jsonCallback a null reply. jsonCallback
 * is therefore the single place that reports to SetPersonalInfoListener, which is optional because
 * every call on it is null-checked.
 */
package com.evmedex.streetbee.webapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.evmedex.streetbee.data.PersonalInfo;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.utils.DeviceCapabilities;
import com.evmedex.streetbee.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ru.streetbee.app.R;

/**
 * Sends the user's profile, including two addresses, to the server; offline it reports the
 * offline warning.
 */
public class SetPersonalInfoRequest extends BaseRequest {
    private static final String METHOD = "setPersonalInfo";
    /**
     * The fully qualified class name serves as the SharedPreferences key, so loadCache with the
     * same key returns the last stored reply.
     */
    private static final String METHOD_KEY = SetPersonalInfoRequest.class.getName();

    private Activity act;
    private AQuery aq;
    private SetPersonalInfoListener mListener;

    public SetPersonalInfoRequest(Activity act, View root) {
        this.act = act;
        aq = new AQuery(act, root);
    }

    public void setListener(SetPersonalInfoListener listen) {
        mListener = listen;
    }

    /**
     * personalInfo, both of its addresses and its birthday string must be non-null, since each is
     * dereferenced without a check.
     */
    public void execute(PersonalInfo personalInfo) {
        String url = WebApiHelper.getApiUrl() + METHOD;

        String userId = Storage.getInstance(act).getUser().getUserId();
        String deviceId = DeviceCapabilities.getDeviceId(act);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("deviceID", deviceId);
        params.put("userID", userId);
        params.put("name", personalInfo.getName());
        params.put("phone", personalInfo.getPhone());

        // Addresses that are not approved are sent as blank fields
        if (personalInfo.getAddres1().isApproved()) {
            params.put("country1", personalInfo.getAddres1().getCountry());
            params.put("region1", personalInfo.getAddres1().getRegion());
            params.put("city1", personalInfo.getAddres1().getCity());
            params.put("street1", personalInfo.getAddres1().getStreet());
            params.put("house1", personalInfo.getAddres1().getHouse());
            params.put("postalcode1", personalInfo.getAddres1().getPostalcode());
            params.put("lat1", personalInfo.getAddres1().getLat());
            params.put("long1", personalInfo.getAddres1().getLng());
        } else {
            params.put("country1", "");
            params.put("region1", "");
            params.put("city1", "");
            params.put("street1", "");
            params.put("house1", "");
            params.put("postalcode1", "");
        }
        if (personalInfo.getAddres2().isApproved()) {
            params.put("country2", personalInfo.getAddres2().getCountry());
            params.put("region2", personalInfo.getAddres2().getRegion());
            params.put("city2", personalInfo.getAddres2().getCity());
            params.put("street2", personalInfo.getAddres2().getStreet());
            params.put("house2", personalInfo.getAddres2().getHouse());
            params.put("postalcode2", personalInfo.getAddres2().getPostalcode());
            params.put("lat2", personalInfo.getAddres2().getLat());
            params.put("long2", personalInfo.getAddres2().getLng());
        } else {
            params.put("country2", "");
            params.put("region2", "");
            params.put("city2", "");
            params.put("street2", "");
            params.put("house2", "");
            params.put("postalcode2", "");
        }

        params.put("gender", personalInfo.getGender());
        params.put("children", personalInfo.getChildren());
        params.put("car", personalInfo.getCar());
        params.put("income", personalInfo.getIncome());
        params.put("jobtitle", personalInfo.getJobtitle());
        params.put("know", personalInfo.getKnow());

        // An empty birthday leaves the key out entirely instead of sending an empty string, unlike
        // the blank address fields.
        if(!personalInfo.getBithday().isEmpty()){
            params.put("birthday",personalInfo.getBithday());
        }

        if (Utils.isOnLine(act)) {
            ProgressDialog pd = Utils.getProgressDialog(act);
            // AQuery calls jsonCallback by name on this object once the reply arrives, so the
            // method must keep that exact name and public signature.
            aq.progress(pd).ajax(url, params, JSONObject.class, this, "jsonCallback");
        } else {
            // Offline nothing is sent, so no cached reply stands for one; null reports the
            // offline warning.
            jsonCallback("", null, null);
        }
    }

    public void jsonCallback(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            // Cache is written for any JSON response, successful or not; saveCache itself skips
            // the write while offline.
            WebApiHelper.saveCache(act, json, METHOD_KEY);
            // On success errText stays empty; parseError is read only for a non-success result.
            String errText = "";
            boolean isSuccessfull = false;
            int result = parseResult(json);
            if (result == SUCCESS) {
                isSuccessfull = true;
            } else {
                errText = parseError(json);
            }
            if (mListener != null) {
                mListener.loadingCompleted(isSuccessfull, errText);
            }


        } else {
            if (mListener != null) {
                // A null JSON while offline means nothing was sent, so the no-internet message is
                // shown.
                if (!Utils.isOnLine(act)) {
                    mListener.loadingCompleted(false, act.getString(R.string.no_internet_worning));
                } else {
                    mListener.loadingCompleted(false, act.getString(R.string.unexpected_error));
                }
            }
        }
    }

    public interface SetPersonalInfoListener {
        void loadingCompleted(boolean isSuccessfull, String ermessage);
    }

}
