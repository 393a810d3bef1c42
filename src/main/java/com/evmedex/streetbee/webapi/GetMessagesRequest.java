/*
 * Loads the messages of one discussion for a given since value by posting device, user, discussion
 * and since to getMessages while a progress dialog shows. Responses are cached under a key built
 * from the class name, the discussion id and since, and when offline the same key is read back.
 * jsonCallback turns each array entry into a Message through parseMessage and reports the list.
 * cacheKey is instance state set by execute and read by jsonCallback, so execute must run first
 * for the key to match.
 */
package com.evmedex.streetbee.webapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.evmedex.streetbee.data.Message;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.utils.DeviceCapabilities;
import com.evmedex.streetbee.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.streetbee.app.R;

public class GetMessagesRequest extends BaseRequest {
	private AQuery aq;
	private Activity act;
	private final static String METHOD = "getMessages";
	private final static String METHOD_KEY = GetMessagesRequest.class.getName();
	private String cacheKey = METHOD_KEY;
	
	public GetMessagesRequest(Activity act, View root) {
		this.act = act;
		this.aq = new AQuery(act, root);
	}

	public interface GetMessagesListener {
		public void loadingCompleted(ArrayList<Message> messages,
				String errorMessage);
	}

	private GetMessagesListener mListener;

	public void setListener(GetMessagesListener listen) {
		mListener = listen;
	}
	
	public void execute(int discussionId, int since) {
		String getMessagesUrl = WebApiHelper.getApiUrl() + METHOD;
		String userId= Storage.getInstance(act).getUser().getUserId();
		String deviceId=DeviceCapabilities.getDeviceId(act);
		
		Map<String, Object> params=new HashMap<String, Object>();
		params.put("deviceID", deviceId);
		params.put("userID", userId);
		params.put("discussionId", discussionId);
		params.put("since", since);
		// For example, discussion 12 with since 40 gives the class name followed by "12_40".
		cacheKey = METHOD_KEY + discussionId + "_" + since;
		
		if (Utils.isOnLine(act)) {
			ProgressDialog dialog = Utils.getProgressDialog(act);		
			aq.progress(dialog).ajax(getMessagesUrl, params,JSONArray.class, this, "jsonCallback");
		} else {
			// The cache is kept per discussion and since value, so offline this returns the last
			// response for the same request.
			JSONArray jsonArr=WebApiHelper.loadCacheArr(this.act, cacheKey);
			jsonCallback("",jsonArr, null);
		}
	}
	
	public void jsonCallback(String url, JSONArray jsonArr, AjaxStatus status) {
		if (jsonArr != null) {
			// The cache is rewritten even when this array was just loaded from it.
			WebApiHelper.saveCache(act, jsonArr, cacheKey);
			ArrayList<Message> result=new ArrayList<Message>();
			for (int i=0; i<jsonArr.length(); i++) {
				JSONObject obj=jsonArr.optJSONObject(i);
				Message item=null;
				if (obj != null) {
					item=parseMessage(obj);
				}
				if (item != null) {
					result.add(item);
				}
			}
			if (mListener != null) {
				// Live and cached results are both reported with an empty error, so the listener
				// cannot tell them apart.
				mListener.loadingCompleted(result,"");
			}		
		} else {
			// A null array is reported as a null list: offline it means nothing was cached, and
			// online it means the request failed.
			if (mListener != null) {
				if (!Utils.isOnLine(act)) {
					mListener.loadingCompleted(null,
							act.getString(R.string.no_internet_worning));	
				} else {
					mListener.loadingCompleted(null,act.getString(R.string.unexpected_error));
				}
			}
		}
	}
	
	private Message parseMessage(JSONObject json) {
		Message m=new Message();
		// The flag arrives as an int; any nonzero value counts as incoming.
		int income=parseValueInt(json, "incoming");
		Date date=parseValueDate(json, "date");
		String text=parseValueString(json, "text");
		int order=parseValueInt(json, "order");
		String image="";
		String imageThumb="";
		JSONObject imgObj=json.optJSONObject("attached_photo");
		// Without attached_photo, both URLs stay empty; otherwise optString gives an empty string
		// for a missing key, and each path is then passed through getImgUrl.
		if (imgObj != null) {
			image=imgObj.optString("original");
			imageThumb=imgObj.optString("thumb");
			image=WebApiHelper.getImgUrl(image);
			imageThumb=WebApiHelper.getImgUrl(imageThumb);
		}
		
		m.setIncoming((income!=0));
		m.setDate(date);
		m.setText(text);
		m.setOrder(order);
		m.setPhotoThumbUrl(imageThumb);
		m.setPhotoUrl(image);
		
		return m;
	}
	
}
