/*
 * Represents one media file that is uploaded on its own to the photos endpoint. createRequest
 * builds a multipart entity holding the auth token and the file, and returns its size plus a fixed
 * 1024 bytes. send posts that entity and keeps the server's id and file url. Once an id is set,
 * send skips the network and reports the same total as cached. delete and replace clear the id, so
 * the file is uploaded again.
 */
package com.evmedex.streetbee.data.media;

import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.parse.entity.mime.content.FileBody;
import com.parse.entity.mime.content.StringBody;
import com.evmedex.streetbee.webapi.BaseRequest;
import com.evmedex.streetbee.webapi.MyMultipartEntity;
import com.evmedex.streetbee.webapi.WebApiHelper;

import java.io.File;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MediaItem implements Serializable{

    private static final long serialVersionUID = -5065947526379157507L;
    private static final int REQUEST_SIZE = 1 * 1024;
    private static final String PHOTOS_URL = WebApiHelper.getApiUrlv3() + "media_files/photos";

    protected String path;
    /**
     * Transient and rebuilt by createRequest, which must run before send, even on the cached path,
     * because that path reads the entity length.
     */
    private transient Map<String, Object> mParams;
    /**
     * Serialized, so a finished upload survives saving and is not repeated.
     */
    private String mId;
    private String mFileURL;
    

    public MediaItem(String path) {
        this.path = path;
    }
    
    public void replace(String path){
        delete();
        this.path = path;
    }
    
    public boolean wasSent(){
        return mId != null;
    }
    
    public String getId(){
        return mId;
    }

    /**
     * The returned size matches what send reports for this item when it is cached. A 5000-byte
     * entity returns 6024.
     */
    public long createRequest(MyMultipartEntity.IProgress listener, String userId) throws UnsupportedEncodingException {
        mParams = new HashMap<String, Object>();

        long contentLength = REQUEST_SIZE;

        MyMultipartEntity en = new MyMultipartEntity(listener);

        en.addPart("auth_token", new StringBody(userId));

        FileBody fb = new FileBody(new File(path));
        en.addPart("file", fb);

        contentLength += en.getContentLength();
        mParams.put("%entity", en);

        return contentLength;
    }

    public void send(final AQuery aq, final ISendEvent listener) {
        if(mId != null){
            // Reports entity length + 1024 in one step, the same amount createRequest counted, so
            // the caller's total still adds up on a retry.
            listener.onProgress((int) ((MyMultipartEntity)mParams.get("%entity")).getContentLength() + REQUEST_SIZE , true);
            listener.onComplete();
        }else{
        aq.ajax(PHOTOS_URL, mParams, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                Log.v(Media.TAG, "media item is sent " + json);
                if (json != null) {

                    String id = BaseRequest.parseValueString(json, "id");
                    String fileUrl =  BaseRequest.parseValueString(json, "file_url");

                    String error = BaseRequest.parseError(json);

                    boolean isSuccess = false;

                    // Either an id other than the empty string or a 2xx status counts as success.
                    if (!"".equals(id) || (status.getCode() >= 200 && status.getCode() < 300)) {
                        isSuccess = true;
                    }

                    if (isSuccess) {
                        listener.onProgress(REQUEST_SIZE, false);
                        // The id is stored before onComplete, because completing lets Media reach
                        // checkRequest, which reads getId.
                        mId = id;
                        mFileURL = fileUrl;
                        listener.onComplete();
                    } else {
                        listener.onError(error, -1);
                    }

                } else {
                    // Without a JSON body, the HTTP status code is passed on with a null message.
                    listener.onError(null, status.getCode());
                }
            }
        });
        }
    }
    
    /**
     * Clears the built entity and the server id and url, so wasSent becomes false and the next
     * send uploads again.
     */
    public void delete(){
        if(mParams != null){
            mParams.clear();
        }
        mId = null;
        mFileURL = null;
    }

}
