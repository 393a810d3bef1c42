/*
 * Static JSON helpers shared by the web API requests. Each parseValue method reads one key and
 * catches JSONException, so a missing key or a value of the wrong type gives a default instead of
 * an exception. parseTask builds a TaskItem from one task object with these helpers, getStatus
 * maps server state strings to TaskStatus, and buildJSONparams wraps a JSON object as a raw
 * request body for AQuery.
 */
package com.evmedex.streetbee.webapi;

import com.evmedex.streetbee.data.TaskItem;
import com.evmedex.streetbee.data.TaskItem.TaskStatus;
import com.evmedex.streetbee.utils.Const;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseRequest {    
    public static final int SUCCESS = 1;
    public static final int FAIL = 0;

		/**
		 * Server state strings matched by getStatus.
		 */
		private static final String TYPE_ACCEPTED = "accepted";
		private static final String TYPE_DISCUSSED = "discussed";
		private static final String TYPE_DISPUTED = "disputed";
		private static final String TYPE_IN_REVIEW = "inReview";
		private static final String TYPE_ONGOING = "ongoing";
		private static final String TYPE_READY_SBT = "readyForSubmission";
		private static final String TYPE_REJECTED = "rejected";
		private static final String TYPE_REJECTED_BY_SUP = "rejectedBySupport";
		private static final String TYPE_SENT = "sent";
		private static final String TYPE_VACANT = "vacant";
		
    
    /**
     * Every field falls back to its helper's default: numbers 0, strings "", flags false,
     * coordinates null and the deadline the current time. The raw state string is stored with
     * setReservedState and is not mapped through getStatus.
     */
    public static TaskItem parseTask(JSONObject json){
       	TaskItem item = new TaskItem ();
           int id = parseValueInt(json, "id");
           // The default distance is truncated to int before widening to float, so a default of
           // 150.7 becomes 150.0.
           float required_distance = parseValueInt(json, "required_distance",(int)Const.getSentTaskDistance());
           String title = parseValueString(json, "title");
           double price = parseValueFloat(json, "price");
           String group = parseValueString(json, "group");
           String group_icon = parseValueString(json, "group_icon");
           Double lat = parseValueFloatOrNull(json, "lat");
           Double lng = parseValueFloatOrNull(json, "long");
           boolean favorite_fixed = parseValueBool(json, "favorite_fixed");
           boolean gps_required = parseValueBool(json, "gps_required");
           boolean photo_required = parseValueBool(json, "photo_required");
           boolean video_required = parseValueBool(json, "video_required");
           boolean audio_required = parseValueBool(json, "audio_required");
           boolean accelerometer_required = parseValueBool(json, "accelerometer_required");
           boolean gyroscope_required = parseValueBool(json, "gyroscope_required");
           String description = parseValueString(json, "description");
           double time = parseValueFloat(json, "time");
           Date deadline = parseValueDate(json, "deadline");           
           String address = parseValueString(json, "address");           
           String name = parseValueString(json, "task_point_name");           
           
           boolean choice_required = parseValueBool(json, "choice_required");
           boolean checkbox_required = parseValueBool(json, "checkbox_required");
           boolean multiple_required = parseValueBool(json, "multiple_required");
           boolean number_required = parseValueBool(json, "number_required");
           boolean date_required = parseValueBool(json, "date_required");
           boolean text_required = parseValueBool(json, "text_required");
           boolean address_required = parseValueBool(json, "address_required");
           boolean phone_required = parseValueBool(json, "phone_required");
           
           String state = parseValueString(json, "state");


           JSONArray pictures = parseValueJSONArray(json, "pictures");
           // Only the first picture is used; both URLs are read before either is set, so if one
           // key is missing neither is stored.
           if(pictures!=null && pictures.length()>0){
				try {
					JSONObject obj = pictures.getJSONObject(0);
					String normal_url = obj.getString("normal_url");
					String thumb_rect_url = obj.getString("thumb_rect_url");
					item.setNormalUrl(WebApiHelper.getImgUrl(normal_url));
					item.setThumbUrl(WebApiHelper.getImgUrl(thumb_rect_url));
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
           }

           item.setReservedState(state);
           
           item.setId(id);
           item.setTitle(title);
           item.setPrice(price);
           item.setGroup(group);
           item.setGroupIcon(WebApiHelper.getImgUrl(group_icon));
           item.setLat(lat);
           item.setLon(lng);
           item.setFavoriteFixed(favorite_fixed);
           item.setGpsRequired(gps_required);
           item.setPhotoRequired(photo_required);
           item.setVideoRequired(video_required);
           item.setAudioRequired(audio_required);
           item.setAccelerometerRequired(accelerometer_required);
           item.setGyroscopeRequired(gyroscope_required);
           item.setDescription(description);
           item.setDeadline(deadline);
           item.setAddress(address);
           item.setTime(time);
           item.setChoice_required(choice_required);
           item.setCheckbox_required(checkbox_required);
           item.setMultiple_required(multiple_required);
           item.setNumber_required(number_required);
           item.setDate_required(date_required);
           item.setText_required(text_required);
           item.setAddress_required(address_required);
           item.setPhone_required(phone_required);                                  
           item.setName(name);
           item.setRequiredDistance(required_distance);
           
           return item;
    }
    
    /**
     * Returns -1 when "result" is missing or not an int.
     */
    public static int parseResult(JSONObject json) {
        int result = -1;
        try {
            result = json.getInt ("result");
        } catch (JSONException e) {}
        return result;
    }
    
    /**
     * Returns "" when "userId" is missing.
     */
    public static String parseUserId(JSONObject json) {
        String userId = "";
        try {
            userId = json.getString ("userId");
        } catch (JSONException e) {}
        return userId;
    }
    
    /**
     * Tries the "error" string first, then the first entry of an "errors" array, so
     * {"errors":["a","b"]} gives "a"; if both fail the result is "".
     */
    public static String parseError(JSONObject json) {
        String errText = "";
        try {
            errText = json.getString ("error");            
        } catch (JSONException e) {
        	try {
                JSONArray errArray = json.getJSONArray("errors");
                errText = errArray.getString(0);
            } catch (JSONException ee) {}
        }
        return errText;
    }
        
    /**
     * A JSON null reads back as the text "null", so both that and the literal string "null" become
     * "".
     */
    public static String parseValueString (JSONObject json, String key) {
        String value = "";
        try {
            value = json.getString (key);            
        } catch (JSONException e) {}
        if(value.contentEquals("null"))
        	value = "";
        return value;    
    }   
    
    public static int parseValueInt (JSONObject json, String key) {
        int value = 0;
        try {
            value = json.getInt (key);            
        } catch (JSONException e) {}
        return value;
    }   
    
    /**
     * Same as the two-argument form, but def replaces 0 when the key is missing or not numeric.
     */
    public static int parseValueInt (JSONObject json, String key, int def) {
        int value = def;
        try {
            value = json.getInt (key);            
        } catch (JSONException e) {}
        return value;
    }   
    
    public static double parseValueFloat (JSONObject json, String key) {
        double value = 0;
        try {
            value = json.getDouble (key);            
        } catch (JSONException e) {}
        return value;
    }   
    
    /**
     * Narrows the double to float; def is returned on failure.
     */
    public static float parseValueFloat (JSONObject json, String key, float def) {
        float value = def;
        try {
            value = (float)json.getDouble (key);            
        } catch (JSONException e) {}
        return value;
    }   
    
    /**
     * Returns null instead of 0 when the key is missing or not numeric, so a missing coordinate
     * stays distinct from 0.0.
     */
    public static Double parseValueFloatOrNull (JSONObject json, String key) {
        Double value = null;
        try {
            value = json.getDouble (key);            
        } catch (JSONException e) {}
        return value;
    }   
    
    /**
     * Expects a numeric flag: 0 is false and any other int, such as 1 or -1, is true. A missing
     * key or a non-numeric value, a JSON boolean included, gives false.
     */
    public static boolean parseValueBool (JSONObject json, String key) {
        boolean value = false;
        try {
            int valueInt = json.getInt (key);
            if (valueInt == 0)
            	value = false;
            else
            	value = true;
        } catch (JSONException e) {}
        return value;
    } 
    
    /**
     * Maps a boolean to three states: 0 for a missing key or JSON null, 1 for false and 2 for
     * true. getBoolean also accepts the strings "true" and "false".
     */
    public static int parseValueIntFromBool (JSONObject json, String key) {
        int value = 0;
        try {
        	if(json.getString(key).contentEquals("null")){
        		return 0;
        	}
        } catch (JSONException e) {}
        
        try {
        	boolean val = json.getBoolean(key);
        	if(val)
        		value = 2;
        	else
        		value = 1;
	    } catch (JSONException e) {}
    	return value;
    } 
    
    /**
     * Parses with Const.DATE_FORMAT; a missing key leaves "", which fails to parse, so both
     * missing and malformed values give the current time.
     */
    public static Date parseValueDate (JSONObject json, String key) {
        String dateString = "";
        try {
            dateString = json.getString (key);            
        } catch (JSONException e) {}
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                Const.DATE_FORMAT);
        Date convertedDate = new Date();
        try {
           convertedDate = dateFormat.parse(dateString);
        } catch (ParseException e) {
        }
        return convertedDate;
    }  
    
    /**
     * Same rules as parseValueDate, but it returns a Calendar and prints stack traces on failure.
     */
    public static Calendar parseValueCalendar (JSONObject json, String key) {
        String dateString = "";
        try {
            dateString = json.getString (key);            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                Const.DATE_FORMAT);
        Calendar convertedDate = Calendar.getInstance();
        try {
        	convertedDate.setTime(dateFormat.parse(dateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return convertedDate;
    }
    /**
     * Returns null when the key is missing or does not hold an array.
     */
    public static JSONArray parseValueJSONArray(JSONObject json, String key) {
        JSONArray array = null;
        try {
            array = json.getJSONArray(key);            
        } catch (JSONException e) {}
        return array;
    }
    
    /**
     * AQuery sends a value stored under "%entity" as the raw request body, so the JSON goes out as
     * the body rather than as form fields. If UTF-8 encoding fails, the map comes back empty.
     */
    public static HashMap<String, Object> buildJSONparams(JSONObject json){  	
        HashMap<String, Object> result = new HashMap<String, Object>();
        try {
            StringEntity entity = new StringEntity(json.toString(), HTTP.PLAIN_TEXT_TYPE, HTTP.UTF_8);
            entity.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE,"application/json"));
            result.put("%entity", entity);
        } catch (UnsupportedEncodingException e){}
        return result;
    }
    
    /**
     * Matching is exact and case-sensitive, so an unknown state such as "Accepted" falls back to
     * VACANT; stat must be non-null.
     */
    public static TaskStatus getStatus (String stat) {


		if (stat.contentEquals(TYPE_ACCEPTED))
			return TaskStatus.ACCEPTED;
		else if (stat.contentEquals(TYPE_DISCUSSED))
			return TaskStatus.DISCUSSED;
		else if (stat.contentEquals(TYPE_DISPUTED))
			return TaskStatus.DISPUTED;
		else if (stat.contentEquals(TYPE_IN_REVIEW))
			return TaskStatus.IN_REVIEW;
		else if (stat.contentEquals(TYPE_ONGOING))
			return TaskStatus.ONGOING;
		else if (stat.contentEquals(TYPE_READY_SBT))
			return TaskStatus.READY_FOR_SUBMISSION;
		else if (stat.contentEquals(TYPE_REJECTED))
			return TaskStatus.REJECTED;
		else if (stat.contentEquals(TYPE_REJECTED_BY_SUP))
			return TaskStatus.REJECTED_BY_SUPPORT;
		else if (stat.contentEquals(TYPE_SENT))
			return TaskStatus.SENT;
		else if (stat.contentEquals(TYPE_VACANT))
			return TaskStatus.VACANT;
		else 
			return TaskStatus.VACANT;	
	}
}
