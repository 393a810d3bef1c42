/*
 * Resolves an Address by querying the geocoder at WebApiHelper.YANDEX_URL. The query is either
 * forward, from the address's region, city, street and house, or reverse, from a coordinate. Both
 * entry points store the Address in mAddress and then go through execute(String), which sets a
 * cache key for that query. jsonCallback overwrites mAddress's fields in place from the first
 * result and reports it to the listener with a message, which is empty only when the address came
 * back filled and online. jsonCallback always fills whatever Address and cache key the most recent
 * execute set.
 */
package com.evmedex.streetbee.webapi;

import android.app.Activity;
import android.view.View;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.evmedex.streetbee.data.Address;
import com.evmedex.streetbee.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.streetbee.app.R;

public class GetYandexGeocodeRequest extends BaseRequest {
    private AQuery aq;
    private Activity act;
    private static final String METHOD_KEY = GetYandexGeocodeRequest.class.getName();
    /**
     * The key stays as the bare class name until the first execute sets a key for a specific
     * query.
     */
    private String cacheKey = METHOD_KEY;

    private GetYandexGeocodeListener mListener;
    private Address mAddress;

    public GetYandexGeocodeRequest(Activity act, View root) {
        this.act = act;
        aq = new AQuery(act, root);
    }

    public void setListener(GetYandexGeocodeListener listen) {
        mListener = listen;
    }

    public void execute(Address address) {
        mAddress = address;
        // The leading "" forces string concatenation. A null part shows up as "null", so region
        // "R", city "C", street "S" and house "1" give "R C S 1".
        String addressString = "" + address.getRegion() + " " + address.getCity()
                + " " + address.getStreet() + " " + address.getHouse();
        execute(addressString);
    }

    public void executeByPoint(Address address, double lat, double lng) {
        mAddress = address;

        // The replace ensures a dot as the decimal separator, so lat 55.75 and lng 37.61 become
        // the query "37.61,55.75".
        String latStr = ("" + lat).replace(",", ".");
        String lngStr = ("" + lng).replace(",", ".");

        // the geocoder expects the point as "longitude,latitude"
        String addressString = "" + lngStr + "," + latStr;
        execute(addressString);
    }

    public void execute(String address) {
        String url = WebApiHelper.YANDEX_URL;
        // The query text is appended to the base url exactly as given, followed by a request for a
        // JSON reply.
        String params = "?geocode=" + address + "&format=json";
        url = url + params;
        // Each distinct query text gets its own cache entry, so an offline repeat of the same
        // address or point finds its earlier answer.
        cacheKey = METHOD_KEY + address;

        if (Utils.isOnLine(act)) {
            // With no parameters AQuery sends a GET, and the reply comes back through jsonCallback
            // by reflection.
            aq.ajax(url, JSONObject.class, this, "jsonCallback");
        } else {
            jsonCallback("", WebApiHelper.loadCache(act, cacheKey), null);
        }
    }

    public void jsonCallback(String url, JSONObject json, AjaxStatus status) {
        if (json != null) {
            // The response is cached before parsing, so a reply with no matches is also replayed
            // offline.
            WebApiHelper.saveCache(act, json, cacheKey);
            // isFailed stays true unless the coordinates are parsed successfully below.
            Boolean isFailed = true;

            try {
                Double lat = 0.0;
                Double lng = 0.0;

                // The fields are cleared first, so any level missing from the reply leaves that
                // field empty rather than keeping the value that was searched for.
                mAddress.setCity("");
                mAddress.setCountry("");
                mAddress.setHouse("");
                mAddress.setRegion("");
                mAddress.setStreet("");

                JSONObject response = json.optJSONObject("response");
                JSONObject geoObjectCollection = response.optJSONObject("GeoObjectCollection");
                JSONArray featureMember = geoObjectCollection.optJSONArray("featureMember");
                // With no matches, getJSONObject(0) throws, and a missing object earlier in the
                // opt chain causes a NullPointerException. Both are caught below, leaving isFailed
                // true.
                JSONObject member = featureMember.getJSONObject(0);
                JSONObject GeoObject = member.getJSONObject("GeoObject");
                JSONObject Point = GeoObject.getJSONObject("Point");
                String pos = Point.getString("pos");
                // pos holds the longitude first and then the latitude, separated by a space, so
                // "37.61 55.75" gives lat 55.75 and lng 37.61.
                String[] str_array = pos.split(" ");
                String stringLat = str_array[1];
                String stringLon = str_array[0];
                lat = Double.parseDouble(stringLat);
                lng = Double.parseDouble(stringLon);

                mAddress.setLat(lat);
                mAddress.setLng(lng);

                // Once the coordinates are set, the address counts as found. A missing level in
                // the detail chain below stops parsing there and leaves the later fields empty.
                isFailed = false;

                JSONObject metaDataProperty = GeoObject.optJSONObject("metaDataProperty");
                JSONObject GeocoderMetaData = metaDataProperty.optJSONObject("GeocoderMetaData");
                JSONObject AddressDetails = GeocoderMetaData.optJSONObject("AddressDetails");
                JSONObject Country = AddressDetails.optJSONObject("Country");
                String country = Country.optString("CountryName");
                mAddress.setCountry(country);
                JSONObject AdministrativeArea = Country.optJSONObject("AdministrativeArea");
                String region = AdministrativeArea.optString("AdministrativeAreaName");
                mAddress.setRegion(region);
                JSONObject SubAdministrativeArea = AdministrativeArea.optJSONObject("SubAdministrativeArea");
                JSONObject Locality = SubAdministrativeArea.optJSONObject("Locality");
                String city = Locality.optString("LocalityName");
                mAddress.setCity(city);
                JSONObject Thoroughfare = Locality.optJSONObject("Thoroughfare");
                String street = Thoroughfare.optString("ThoroughfareName");
                mAddress.setStreet(street);
                JSONObject Premise = Thoroughfare.optJSONObject("Premise");
                // getString throws when the premise has no number, which leaves the house empty.
                String house = Premise.getString("PremiseNumber");
                mAddress.setHouse(house);

            } catch (Exception e) {
                e.printStackTrace();
            }

            if (mListener != null) {
                // The checks run in order: no coordinates, then a cached offline reply, and then
                // whether isAddressFilled accepts the parsed parts. Only the last of these can
                // produce an empty message.
                if (isFailed) {
                    mListener.geocodingCompleted(mAddress, act.getString(R.string.geocode_address_not_found));
                } else if (url.isEmpty()) {
                    mListener.geocodingCompleted(mAddress, act.getString(R.string.no_internet_worning));
                } else if (mAddress.isAddressFilled()) {
                    mListener.geocodingCompleted(mAddress, "");
                } else {
                    mListener.geocodingCompleted(mAddress, act.getString(R.string.geocode_address_not_found));
                }
            }
        } else if (mListener != null) {
            // Without any JSON, the listener receives no Address at all.
            if (!Utils.isOnLine(act)) {
                mListener.geocodingCompleted(null, act.getString(R.string.no_internet_worning));
            } else {
                mListener.geocodingCompleted(null, act.getString(R.string.geocode_address_not_found));
            }
        }
    }

    public interface GetYandexGeocodeListener {
        void geocodingCompleted(Address address, String errorMessage);
    }
}
