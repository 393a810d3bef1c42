/*
 * Holds the server base address in static state and builds versioned API URLs from it, and keeps a
 * small SharedPreferences cache of JSON replies. setBaseURI must be called before any request,
 * since getApiUrl throws otherwise. saveCache stores only while the device is online. loadCache
 * and loadCacheArr read the same keys back and return null when a key is absent, empty or not
 * valid JSON.
 */
package com.evmedex.streetbee.webapi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evmedex.streetbee.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebApiHelper {
    private static final String API_URL = "/api/v1/";
    private static final String API_URL_v2 = "/api/v2/";
    private static final String API_URL_v3 = "/api/v3/";

    public static final String YANDEX_API_VERSION = "/1.x/";
    public static final String YANDEX_URL = "http://geocode-maps.yandex.ru" + WebApiHelper.YANDEX_API_VERSION;

    /**
     * Shared by all requests for the life of the process; it stays null until setBaseURI runs.
     */
    private static String _baseURI = null;
    public static String setBaseURI(String uri){
        _baseURI = uri;
        return uri;
    }
    public static String getBaseURI(){
        return _baseURI;
    }

    public static String getApiUrl() throws RuntimeException {
        if (_baseURI==null) {
            throw new RuntimeException("API BaseURI is not defined");
        }
        // With a base of B the result is B + "/api/v1/", and a request such as sendMessage appends
        // its method name to that.
        return getBaseURI() + API_URL;
    }

    /**
     * There is no null check here: if the base is unset, the URL starts with the text "null".
     */
    public static String getApiUrlv2() {
        return getBaseURI() + API_URL_v2;
    }

    public static String getApiUrlv3() {
        return getBaseURI() + API_URL_v3;
    }

    public static String getImgUrl(String localImagePath){
        // Returns the path unchanged, with no base address prefixed.
        return localImagePath;
    }


    public static void saveCache(Activity act, JSONArray json, String key) {
        if (Utils.isOnLine(act)) {
            SharedPreferences prs = PreferenceManager.getDefaultSharedPreferences(act);
            SharedPreferences.Editor editor = prs.edit();
            editor.putString(key, json.toString());
            // commit writes synchronously, so the value is on disk before this returns.
            editor.commit();
        }
    }

    public static void saveCache(Activity act, JSONObject json, String key) {
        if (Utils.isOnLine(act)) {
            SharedPreferences prs = PreferenceManager.getDefaultSharedPreferences(act);
            SharedPreferences.Editor editor = prs.edit();
            editor.putString(key, json.toString());
            editor.commit();
        }
    }

    public static JSONObject loadCache(Activity act, String key) {
        JSONObject json = null;
        SharedPreferences prs = PreferenceManager.getDefaultSharedPreferences(act);
        String str = prs.getString(key, "");
        // A missing key returns the "" default, and parse errors are only printed, so callers must
        // handle a null result.
        if (str.isEmpty() == false) {
            try {
                json = new JSONObject(str);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    public static JSONArray loadCacheArr(Activity act, String key) {
        JSONArray arr = null;
        SharedPreferences prs = PreferenceManager.getDefaultSharedPreferences(act);
        String str = prs.getString(key, "");
        if (str.isEmpty() == false) {
            try {
                arr = new JSONArray(str);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return arr;
    }
}
