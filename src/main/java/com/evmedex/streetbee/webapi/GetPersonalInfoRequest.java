/*
 * Loads the user's personal profile from the getPersonalInfo API method, keyed by device id and
 * user id, and turns the JSON into a PersonalInfo with two Address objects. execute picks the
 * route. Online, it sends the request through AQuery, which calls jsonCallback by name. Offline,
 * it passes the last cached response straight to jsonCallback. jsonCallback caches each non-null
 * response and reports to the listener, so setListener must come before execute because the
 * offline result arrives synchronously.
 */
package com.evmedex.streetbee.webapi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.evmedex.streetbee.data.Address;
import com.evmedex.streetbee.data.PersonalInfo;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.utils.DeviceCapabilities;
import com.evmedex.streetbee.utils.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import ru.streetbee.app.R;

public class GetPersonalInfoRequest extends BaseRequest {

	/**
	 * On success the error argument is an empty string; on failure info is null and error holds a
	 * localized message.
	 */
	public interface GetPersonalInfoListener {
		// info==null & error != null - error
		public void loadingCompleted(PersonalInfo info, String error);
	}

	/**
	 * Cache key for this request's last response, taken from the class's full name so it differs
	 * from keys built the same way by other request classes.
	 */
	private static final String METHOD_KEY = GetPersonalInfoRequest.class
			.getName();
	static private final String METHOD = "getPersonalInfo";

	private Activity act;
	private GetPersonalInfoListener mListener;
	private AQuery aq;

	public GetPersonalInfoRequest(Activity act, View root) {
		this.act = act;
		// With no root view AQuery works on the whole activity; otherwise its view lookups are
		// scoped to root.
		if (root == null) {
			aq = new AQuery(act);
		} else {
			aq = new AQuery(act, root);
		}
	}

	public void setListener(GetPersonalInfoListener listen) {
		this.mListener = listen;
	}

	public void execute() {
		execute(false);
	}

	/**
	 * isSilent true skips the progress dialog; both online paths send deviceID and userID as
	 * request parameters.
	 */
	public void execute(boolean isSilent) {
		String url = WebApiHelper.getApiUrl() + METHOD;
		String userId = Storage.getInstance(act).getUser().getUserId();
		String deviceId = DeviceCapabilities.getDeviceId(act);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("deviceID", deviceId);
		params.put("userID", userId);

		if (Utils.isOnLine(act)) {
			if (isSilent) {
				// AQuery finds the callback by the method name "jsonCallback", so renaming that
				// public method breaks delivery without a compile error.
				aq.ajax(url, params, JSONObject.class, this, "jsonCallback");
			} else {
				ProgressDialog dialog = Utils.getProgressDialog(act);
				aq.progress(dialog).ajax(url, params, JSONObject.class, this,
						"jsonCallback");
			}
		} else {
			// Offline, whatever loadCache returns is fed in with a null status; if it is null the
			// error branch runs and reports no internet.
			jsonCallback("",
					WebApiHelper.loadCache(act, METHOD_KEY), null);
		}
	}

	public void jsonCallback(String url, JSONObject json, AjaxStatus status) {

		if (json != null) {
			// The cache is written before parsing, so a later offline call replays this exact
			// response.
			WebApiHelper.saveCache(act, json, METHOD_KEY);
			PersonalInfo info = new PersonalInfo();

			String name = parseValueString(json, "name");
			String phone = parseValueString(json, "phone");

			JSONObject address1 = json.optJSONObject("address1");
			JSONObject address2 = json.optJSONObject("address2");

			// Default Address objects stand in when the response lacks an address object, so the
			// setters below never receive null.
			Address add1 = new Address();
			Address add2 = new Address();

			if (address1 != null) {
				add1 = parseAddress(address1);
			}

			if (address2 != null) {
				add2 = parseAddress(address2);
			}

			int gender = parseValueInt(json, "gender");
			int children = parseValueInt(json, "children");
			int car = parseValueInt(json, "car");
			int income = parseValueInt(json, "income");
			int know = parseValueInt(json, "know");
			int age = parseValueInt(json, "age");
			String birthday = parseValueString(json, "birthday");
			String jobtitle = parseValueString(json, "jobtitle");

			info.setAddres1(add1);
			info.setAddres2(add2);
			info.setAge(age);
			info.setCar(car);
			info.setChildren(children);
			info.setGender(gender);
			info.setIncome(income);
			info.setJobtitle(jobtitle);
			info.setKnow(know);
			info.setName(name);
			info.setPhone(phone);
			info.setBithday(birthday);

			if (mListener != null) {
				mListener.loadingCompleted(info, "");
			}
		} else if (mListener != null) {
			// Connectivity is checked again at failure time to pick the message: no connection
			// gives the no-internet text, otherwise the generic unexpected-error text.
			if (!Utils.isOnLine(act)) {
				mListener.loadingCompleted(null,
						act.getString(R.string.no_internet_worning));
			} else {
				mListener.loadingCompleted(null,
						act.getString(R.string.unexpected_error));
			}
		}
	}

	/**
	 * Longitude is read from the "long" key; the address is marked approved only when
	 * isAddressFilled accepts it and keeps Address's default otherwise.
	 */
	private Address parseAddress(JSONObject address) {
		String country = parseValueString(address, "country");
		String region = parseValueString(address, "region");
		String city = parseValueString(address, "city");
		String street = parseValueString(address, "street");
		String house = parseValueString(address, "house");
		String postalcode = parseValueString(address, "postalcode");
		double lat = parseValueFloat(address, "lat");
		double lng = parseValueFloat(address, "long");

		Address add = new Address();
		add.setCity(city);
		add.setCountry(country);
		add.setHouse(house);
		add.setLat(lat);
		add.setLng(lng);
		add.setPostalcode(postalcode);
		add.setRegion(region);
		add.setStreet(street);

		if (add.isAddressFilled()) {
			add.setApproved(true);
		}
		return add;
	}
}
