/*
 * Uploads a new avatar picture and, once the server accepts it, stores a copy on external storage.
 * execute writes the bitmap to a file in the app directory and sends that File as the avatar
 * field. The bitmap is kept in a field so that jsonCallback, which AQuery runs later, can write it
 * again to the SD path on success. Every outcome is reported to SetAvatarListener, and neither
 * path checks it for null, so it must be set before execute.
 */
package com.evmedex.streetbee.webapi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Environment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.utils.Const;
import com.evmedex.streetbee.utils.DeviceCapabilities;
import com.evmedex.streetbee.utils.ImageUtils;
import com.evmedex.streetbee.utils.Log;
import com.evmedex.streetbee.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ru.streetbee.app.R;

public class SetAvatarRequest extends BaseRequest {
    private static final String METHOD = "setAvatar";
    private static final String METHOD_KEY = SetAvatarRequest.class.getName();

    private Activity act;
    private AQuery aq;

    private SetAvatarListener mListener;
    /**
     * Holds the bitmap from the latest execute until its callback runs. If one instance is used
     * for overlapping uploads, a later image replaces an earlier one.
     */
    private Bitmap bmpImage;

    public SetAvatarRequest(Activity act) {
        this.act = act;
        aq = new AQuery(act);
    }

    public void setListener(SetAvatarListener listen) {
        mListener = listen;
    }

    public void execute(Bitmap bmpImage) {
        this.bmpImage = bmpImage;
        String filename = Utils.getAppDir() + Const.AVATAR_PATH;
        File f = new File(filename);
        // The file must be written before the request is queued, because the upload reads it from
        // disk.
        ImageUtils.bitmapToFile(bmpImage, f);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("deviceID", DeviceCapabilities.getDeviceId(act));
        params.put("userID",Storage.getInstance(act).getUser().getUserId());
        params.put("avatar", f);

        if (Utils.isOnLine(act)) {
            String url = WebApiHelper.getApiUrl() + METHOD;
            Log.d("URL", url);
            aq.ajax(url, params, JSONObject.class, this, "jsonCallback");
        }else{
            mListener.setAvatartCompleted(false, act.getString(R.string.no_internet_worning));
        }
    }

    public void jsonCallback(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            int result = parseResult(json);
            String errText = parseError(json);
            if(result==SUCCESS){
                File sdCard = Environment.getExternalStorageDirectory();
                File f = new File(sdCard, Const.SD_PATH + Const.AVATAR_PATH);
                ImageUtils.bitmapToFile(bmpImage, f);
                mListener.setAvatartCompleted(true, "");
            }else{
                mListener.setAvatartCompleted(false, errText);
            }
        }else{
            // When there is no JSON reply, the HTTP status code from AQuery goes into the message,
            // for example "Server error. Code :500".
            String errText = "Server error. Code :" + status.getCode();
            mListener.setAvatartCompleted(false, errText);
        }
    }

    public interface SetAvatarListener {
        void setAvatartCompleted(Boolean isSuccessfull, String message);
    }
}
