/*
 * Asks the versions endpoint for the Android version policy and passes the update message, release
 * notes and min and max version strings to a listener. execute either sends the request or reports
 * no internet straight away. jsonCallback reads the mobile.android object and forwards its four
 * fields along with any error text.
 */
package com.evmedex.streetbee.webapi;

import android.content.Context;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.evmedex.streetbee.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import ru.streetbee.app.R;

public class GetCurrentVersionRequest extends BaseRequest {

	private AQuery aq;
	private Context context ;
	private final static String METHOD = "versions";
	
	public GetCurrentVersionRequest(Context context) {
		this.context = context;
		this.aq = new AQuery(context);
	}
		
	public interface GetCurrentVersionListener{
		public void loadingCompleted(String updateRequiredMessage,String releaseNotes, String min, String max, String errorMessage);
	}
	
	private GetCurrentVersionListener mListener;
	
	public void setListener(GetCurrentVersionListener listen) {
		mListener = listen;
	}
	
	public void execute() {
		Log.v("AA", "execute");
		String versionsUrl = WebApiHelper.getApiUrl() + METHOD;
		
		if (Utils.isOnLine(context)) {
			aq.ajax(versionsUrl, JSONObject.class, this, "jsonCallback"); 
		} else {
			// The listener is called here without a null check, so setListener must run before
			// execute when offline.
			mListener.loadingCompleted(null,null, null, null, context.getString(R.string.no_internet_worning));
		}
	}
	
	public void jsonCallback(String url, JSONObject json, AjaxStatus status) {
		Log.v("AA", "response "+json);
		if(json != null) {
			String messageMin=null;
			String messageMax = null;
			String min=null;
			String max=null;
			String error = null;
			try {
				// A missing key throws JSONException: fields read before it keep their values,
				// later ones stay null, and error is set. For example, if "min" is missing, both
				// messages are filled while min and max are null.
				JSONObject obj=json.getJSONObject("mobile").getJSONObject("android");
				messageMin=obj.getString("update_required_message");
				messageMax=obj.getString("release_notes");
				min=obj.getString("min");
				max=obj.getString("max");
			} catch (JSONException e) {
				error= context.getString(R.string.unexpected_error);
				e.printStackTrace();
			}
			
			if (mListener != null) {
				mListener.loadingCompleted(messageMin,messageMax, min, max, error);
			}
		} else  {
			if (mListener != null) {
				// A null response covers any request failure and gets the generic error, with
				// every field null.
				mListener.loadingCompleted(null,null,null,null, context.getString(R.string.unexpected_error));
			}
		}
	}

}
