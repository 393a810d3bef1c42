/*
 * Fetches the question list of a reserved task from the getQuestionsForTask API method and
 * converts each JSON element into a QuestionItem. execute stores the reserved task id in a field
 * and builds a URL with deviceID, userID and reservedTaskId in the query string. It then either
 * calls AQuery, which invokes jsonCallback by name, or reports no connection straight away, with
 * no cache fallback. jsonCallback walks the returned array and uses parseQustion for each object,
 * stamping it with the stored id. It then hands the list, any error, the id and the HTTP status
 * code to the listener.
 */
package com.evmedex.streetbee.webapi;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.evmedex.streetbee.data.Action;
import com.evmedex.streetbee.data.Answer;
import com.evmedex.streetbee.data.QuestionItem;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.utils.DeviceCapabilities;
import com.evmedex.streetbee.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.streetbee.app.R;

public class GetQuestionsForTaskRequest extends BaseRequest {

	private static final String METHOD = "getQuestionsForTask";
	/**
	 * Wire values of the "type" field; parseQustion compares against each and also stores the
	 * matched string on the item.
	 */
	private static String TYPE_CHECKBOX = "checkbox";
	private static String TYPE_CHOICE = "choice";
	private static String TYPE_MULTIPLE = "multiple";
	private static String TYPE_NUMBER = "number";
	private static String TYPE_TEXT = "text";
	private static String TYPE_PHOTO = "photo";
	private static String TYPE_VIDEO = "video";
	private static String TYPE_AUDIO = "audio";
	private static String TYPE_LOCATION = "location";
	private static String TYPE_DATE = "date";
	private static String TYPE_PHONE = "phone";
	private static String TYPE_ADDRESS = "address";

	private Activity act;
	private AQuery aq;

	public GetQuestionsForTaskRequest(Activity act, View root) {
		this.act = act;
		aq = new AQuery(act, root);
	}

	public interface GetQuestionsForTaskListener {
		public void getQuestionsForTaskCompleted(ArrayList<QuestionItem> items,
				String error, int reserverTaskId, int statusCode);
	}

	private GetQuestionsForTaskListener mListener;

	public void setListener(GetQuestionsForTaskListener listen) {
		this.mListener = listen;
	}

	/**
	 * Set by execute and read by jsonCallback, so a second execute on the same instance before the
	 * first response arrives makes both results carry the later id.
	 */
	private int reservedId;

	/**
	 * Execute request
	 * 
	 */
	public void execute(int reservedId) {
		this.reservedId = reservedId;
		String url = WebApiHelper.getApiUrl() + METHOD;
		String userId = Storage.getInstance(act).getUser().getUserId();
		String deviceId = DeviceCapabilities.getDeviceId(act);
		String taskId = "" + reservedId;

		// For reservedId 42 the query ends "&userID=<user id>&reservedTaskId=42" after
		// "?deviceID=<device id>".
		String params = "";
		params += "?deviceID=" + deviceId;
		params += "&userID=" + userId;
		params += "&reservedTaskId=" + taskId;
		url = url + params;
		
		Log.d("GetQustionsForTaskRequest", "start");
		if (Utils.isOnLine(act)) {
			Log.d("GetQustionsForTaskRequest", "online");
			aq.ajax(url, JSONArray.class, this, "jsonCallback");
		} else {
			Log.d("GetQustionsForTaskRequest", "offline");
			// Offline the listener gets a null list, the no-internet text and status code -1,
			// which no HTTP response uses.
			if (mListener != null) {
				mListener.getQuestionsForTaskCompleted(null,
						act.getString(R.string.no_internet_worning), reservedId, -1);
			}
		}
	}

	public void jsonCallback(String url, JSONArray jsonArr, AjaxStatus status) {
		Log.d("GetQustionsForTaskRequest", "jsonCallback");
		if (jsonArr != null) {

			ArrayList<QuestionItem> items = new ArrayList<QuestionItem>();
			String error = "";

			// An element that is not a JSON object is skipped and sets error to "bad qustion";
			// valid items are still delivered, so a non-empty error can accompany a non-empty
			// list.
			for (int i = 0; i < jsonArr.length(); i++) {
				QuestionItem item = null;
				JSONObject json = jsonArr.optJSONObject(i);
				if (json != null) {
					item = parseQustion(json);
					item.setTaskReservedId(reservedId);
				}

				if (item != null) {
					items.add(item);
				} else {
					error = "bad qustion";
				}
			}
			Log.d("GetQustionsForTaskRequest", "result");
			if (mListener != null) {
				mListener.getQuestionsForTaskCompleted(items, error, reservedId, status.getCode());
			}
		} else {
			Log.d("GetQustionsForTaskRequest", "bead result");
			if (mListener != null) {
				// A null array yields a null list and a null error, leaving the status code as the
				// only clue; status comes from AQuery here because this callback is only reached
				// through ajax.
				mListener.getQuestionsForTaskCompleted(null, null, reservedId, status.getCode());
			}
		}
	}

	/**
	 * The type checks are separate ifs, but the type strings all differ, so at most one block
	 * runs; an unknown type leaves type and question type unset while the common fields are still
	 * filled.
	 */
	private QuestionItem parseQustion(JSONObject json) {
		QuestionItem result = new QuestionItem();
		
		// A missing prohibit_gallery defaults to true, so gallery use is off unless the server
		// sends false.
		boolean prohibitGallery = json.optBoolean("prohibit_gallery", true);
		String type = parseValueString(json, "type");
		int idQuestion = parseValueInt(json, "id");
		result.setQustionId(idQuestion);
		int gps = parseValueInt(json, "gps");
		String title = parseValueString(json, "title");
		JSONObject pictures = json.optJSONObject("pic");

		if (pictures != null) {
			String normal_url = pictures.optString("normal_url");
			String thumb_rect_url = pictures.optString("thumb_rect_url");

			// optString returns the text "null" for a JSON null, and either null URL clears both;
			// if both are non-empty they are expanded through getImgUrl, and if exactly one is
			// empty neither is set.
			if (normal_url.contentEquals("null")
					|| thumb_rect_url.contentEquals("null")) {
				result.setNormakUrl("");
				result.setThumbRectUrl("");
			} else if (!normal_url.isEmpty() && !thumb_rect_url.isEmpty()) {
				result.setNormakUrl(WebApiHelper.getImgUrl(normal_url));
				result.setThumbRectUrl(WebApiHelper.getImgUrl(thumb_rect_url));
			}
		}
		result.setTitle(title);
		// Any non-zero gps value, not only 1, turns GPS on.
		result.setGps((gps == 0) ? false : true);
		result.setUseGallery(!prohibitGallery);

		if (type.contentEquals(TYPE_CHECKBOX)) {
			String text = parseValueString(json, "text");
			String action_checked = parseValueString(json, "action_checked");
			String action_unchecked = parseValueString(json,
					"action_unchecked");
			result.setText(text);
			result.setActionChecked(new Action(action_checked));
			result.setActionUnchecked(new Action(action_unchecked));
			result.setType(TYPE_CHECKBOX);
			result.setQustionType(QuestionItem.QustionsType.checkbox);
		}

		if (type.contentEquals(TYPE_CHOICE)) {
			JSONArray optionsArr = parseValueJSONArray(json, "options");
			ArrayList<Answer> answers = new ArrayList<Answer>();
			if (optionsArr != null) {
				for (int i = 0; i < optionsArr.length(); i++) {
					JSONObject optionObj = optionsArr.optJSONObject(i);
					if (optionObj != null) {
						String answerText = optionObj.optString("answer");
						String actionText = optionObj.optString("action");
						answers.add(new Answer(answerText, new Action(
								actionText)));
					}
				}
			}
			result.setType(TYPE_CHOICE);
			result.setQustionType(QuestionItem.QustionsType.choice);
			result.setOptions(answers);
		}

		if (type.contentEquals(TYPE_MULTIPLE)) {
			// Here min and max bound how many answers may be picked, and the options come from the
			// "answers" key rather than the "options" key used by choice questions.
			int min = parseValueInt(json, "min");
			int max = parseValueInt(json, "max");

			JSONArray optionsArr = parseValueJSONArray(json, "answers");
			ArrayList<Answer> answers = new ArrayList<Answer>();
			if (optionsArr != null) {
				for (int i = 0; i < optionsArr.length(); i++) {
					JSONObject optionObj = optionsArr.optJSONObject(i);

					Answer answer = new Answer(
							optionObj.optString("text", ""));
					// id defaults to an empty string and isAgainstAll to false when the keys are
					// absent.
					answer.id = optionObj.optString("id", "");
					answer.isAgainstAll = optionObj.optBoolean("else_option",
							false);

					answers.add(answer);
				}
			}

			result.setMaxQustions(max);
			result.setMinQustions(min);
			result.setOptions(answers);

			result.setType(TYPE_MULTIPLE);
			result.setQustionType(QuestionItem.QustionsType.multiple);
		}

		if (type.contentEquals(TYPE_NUMBER)) {
			// Bounds are read as floating point; any non-zero float_allowed allows decimal input.
			double min = parseValueFloat(json, "min");
			double max = parseValueFloat(json, "max");
			int float_allowed = parseValueInt(json, "float_allowed");

			result.setTitle(title);
			result.setFloat_allowed((float_allowed != 0) ? true : false);
			result.setMaxInt(max);
			result.setMinInt(min);

			result.setType(TYPE_NUMBER);
			result.setQustionType(QuestionItem.QustionsType.number);
		}

		if (type.contentEquals(TYPE_TEXT)) {

			// For text questions min and max are string length limits.
			int min = parseValueInt(json, "min");
			int max = parseValueInt(json, "max");
			result.setTitle(title);
			result.setMinStringLength(min);
			result.setMaxStringLength(max);

			result.setType(TYPE_TEXT);
			result.setQustionType(QuestionItem.QustionsType.text);
		}

		if (type.contentEquals(TYPE_PHOTO)) {
			result.setType(TYPE_PHOTO);
			result.setQustionType(QuestionItem.QustionsType.photo);

			int maxHeight = parseValueInt(json, "max_height");
			// A missing or non-positive max_height falls back to 30000; the media count limits
			// pass 0 and 100 to parseValueInt as fallbacks.
			if (maxHeight > 0) {
				result.setMaxImageSize(maxHeight);
			} else {
				result.setMaxImageSize(30000);
			}

			int min = parseValueInt(json, "min", 0);
			int max = parseValueInt(json, "max", 100);
			result.setMaxMediaContent(max);
			result.setMinMediaContent(min);
		}

		if (type.contentEquals(TYPE_VIDEO)) {
			result.setType(TYPE_VIDEO);
			result.setQustionType(QuestionItem.QustionsType.video);
		}

		if (type.contentEquals(TYPE_AUDIO)) {
			result.setType(TYPE_AUDIO);
			result.setQustionType(QuestionItem.QustionsType.audio);
		}

		if (type.contentEquals(TYPE_LOCATION)) {
			int auto = parseValueIntFromBool(json, "auto");
			// Only the value 2 from parseValueIntFromBool turns automatic location on; any other
			// value leaves it off.
			result.setAuto((auto == 2) ? true : false);
			result.setType(TYPE_LOCATION);
			result.setQustionType(QuestionItem.QustionsType.location);
		}

		if (type.contentEquals(TYPE_DATE)) {

			Calendar min;
			// A missing key gives "" and still goes to parseValueCalendar, while a JSON null gives
			// "null" and takes the fallback. Calendar months start at 0, so the fallbacks are 1
			// February 1970 and 1 February 2999 at 01:01, with seconds kept from the current time.
			if (!json.optString("min", "").contains("null")) {
				min = parseValueCalendar(json, "min");
			} else {
				min = Calendar.getInstance();
				min.set(1970, 1, 1, 1, 1);
			}

			Calendar max;
			if (!json.optString("max", "").contains("null")) {
				max = parseValueCalendar(json, "max");
			} else {
				max = Calendar.getInstance();
				max.set(2999, 1, 1, 1, 1);
			}

			result.setMinDate(min);
			result.setMaxDate(max);
			result.setType(TYPE_DATE);
			result.setQustionType(QuestionItem.QustionsType.date);
		}

		if (type.contentEquals(TYPE_ADDRESS)) {
			result.setType(TYPE_ADDRESS);
			result.setQustionType(QuestionItem.QustionsType.address);
		}

		if (type.contentEquals(TYPE_PHONE)) {
			result.setType(TYPE_PHONE);
			result.setQustionType(QuestionItem.QustionsType.phone);
		}

		return result;
	}
}
