/*
 * Shows the user's avatar in an image view, using a saved local file when there is one and
 * otherwise downloading it. execute sends the device and user IDs to the getAvatar endpoint, or
 * when offline replays the cached response. jsonCallback then stores the returned URL on the user
 * and starts downloadImage. When the download succeeds, the file path is saved in the session and
 * loadImage runs again, which now finds the file and shows the rounded bitmap. All of these
 * methods share state through the Storage singleton's user record.
 */
package com.evmedex.streetbee.webapi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.utils.Const;
import com.evmedex.streetbee.utils.DeviceCapabilities;
import com.evmedex.streetbee.utils.Log;
import com.evmedex.streetbee.utils.Utils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetAvatarRequest extends BaseRequest {

	private AQuery aq;
	private final static String METHOD = "getAvatar";
	private Activity act;
	private int ivAvatar;
	
	public GetAvatarRequest(Activity act, View root, int ivAvatar) {
		this.act=act;
		this.aq=new AQuery(act, root);
		this.ivAvatar=ivAvatar;
	}
	
	/**
	 * Returns true when an image was set or a download was started, and false only when there is
	 * no local file and the stored URL is empty. A true result does not mean the image is visible
	 * yet.
	 */
	public boolean loadImage() {
		boolean isImageLoaded=false;
		File avatarFile=new File(Storage.getInstance(act).getUser().getUserAvatarPath());
		final String avatarUrl=Storage.getInstance(act).getUser().getUserAvatarUrl();
		
        if (avatarFile.exists()) {
            final BitmapFactory.Options option = new BitmapFactory.Options();
            Bitmap imgBmp=BitmapFactory.decodeFile(avatarFile.getPath(), option);
        	aq.id(ivAvatar).image(Utils.getRoundedShape(imgBmp));
        	isImageLoaded=true;
        } else {
        	if (!avatarUrl.isEmpty()) {
        		// The download finishes asynchronously and calls loadImage again itself, so the
        		// caller sees true before anything is displayed.
        		downloadImage(avatarUrl);
            	isImageLoaded=true;
        	} else {
        		isImageLoaded=false;
        	}
        }
		return isImageLoaded;		
	}
	
	public void execute() {
		Map<String, Object> params=new HashMap<String, Object>();
		params.put("deviceID", DeviceCapabilities.getDeviceId(act));
		params.put("userID", Storage.getInstance(act).getUser().getUserId());
		
		if (Utils.isOnLine(act)) {
			String getAvatarUrl = WebApiHelper.getApiUrl() + METHOD;
			Log.d("URL", getAvatarUrl);
			// AQuery finds jsonCallback by name through reflection, so renaming it or changing its
			// signature silently stops responses from arriving.
			aq.ajax(getAvatarUrl,params, JSONObject.class, this, "jsonCallback");
		} else {
			String key=GetAvatarRequest.class.getName();
			// The empty url marks cached data; if nothing was cached, the null JSON makes
			// jsonCallback do nothing.
			jsonCallback("", WebApiHelper.loadCache(act, key), null);
		}
	}

	public void jsonCallback(String url, JSONObject json, AjaxStatus status) {
		if (json != null) {
			String key=GetAvatarRequest.class.getName();
			// Every non-null response rewrites the cache, including one that was just read from
			// it.
			WebApiHelper.saveCache(act, json, key);
			int result = parseResult(json);
			String imageFileUrl = parseValueString(json, "url");
			if (result == SUCCESS) {
				Storage.getInstance(act).getUser().setUserAvatarUrl(imageFileUrl);
				downloadImage(imageFileUrl);
			}
		}
	}
	
	private void downloadImage(String imageUrl) {
		String imgUrl=WebApiHelper.getApiUrl() + imageUrl;

		File sdCard = Environment.getExternalStorageDirectory();
		File path = new File(sdCard, Const.SD_PATH + Const.AVATAR_PATH);
		aq.download(imgUrl,
				path, new AjaxCallback<File>() {
					@Override
					public void callback(String url, File file,
							AjaxStatus status) {
						// The path is saved before loadImage runs, so loadImage takes its file
						// branch and does not start another download.
						if (file != null) {
							Log.d("File:", file.length() + ":" + file + status);
							Storage.getInstance(act).getUser().setUserAvatarPath(file.getPath());
							Storage.getInstance(act).saveUserSession();
							loadImage();
						} else {
							Log.d("Failed", "" + status);
						}
					}
				});
		
	}
}
