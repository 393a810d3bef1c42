/*
 * Keeps the user's identity fields, personal info and last known coordinates. setLastLocation
 * stores the raw latitude and longitude, and zeroes both on null. getLastLocation turns them back
 * into a Location, substituting the Const.MOSCOW_LAT and MOSCOW_LNG fallback when either is zero.
 * isLocationDefined depends on that substitution.
 */
package com.evmedex.streetbee.data;

import android.location.Location;
import android.util.Log;

import com.evmedex.streetbee.utils.Const;

public class UserProfile {
    String name = "";
    String userId = "";
    String userAvatarUrl = "";
    String userAvatarPath ="";
    String email = "";

    Boolean isLogged = false;

    PersonalInfo persanalInfo = new PersonalInfo();
    //last location
    double latitude;
    double longitude;
    boolean isLocationDefined = false;

    public UserProfile() {
    }

    public UserProfile(String userId) {
        this.userId = userId;
    }

    public Boolean getIsLogged() {
        return isLogged;
    }

    public void setIsLogged(Boolean isLogged) {
        this.isLogged = isLogged;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserAvatarUrl() {
        return userAvatarUrl;
    }

    public void setUserAvatarUrl(String userAvatarUrl) {
        this.userAvatarUrl = userAvatarUrl;
    }

    public String getUserAvatarPath() {
        return userAvatarPath;
    }

    public void setUserAvatarPath(String userAvatarPath) {
        this.userAvatarPath = userAvatarPath;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public PersonalInfo getPersanalInfo() {
        // When not logged in, each call returns a new empty PersonalInfo, so edits to that object
        // are lost. The stored object comes back only once isLogged is true.
        if (!isLogged) {
            return new PersonalInfo();
        }
        return persanalInfo;
    }

    public void setPersanalInfo(PersonalInfo persanalInfo) {
        this.persanalInfo = persanalInfo;
    }

    /**
     * Not a pure getter: every call rewrites isLocationDefined, setting it true when both stored
     * coordinates are non-zero and false otherwise. With latitude 55.7 and longitude 0, the &&
     * test fails, so the fallback is returned.
     */
    public Location getLastLocation() {
        isLocationDefined = true;
        Location location = new Location("");
        if (latitude != 0 && longitude != 0) {
            location.setLatitude(latitude);
            location.setLongitude(longitude);
        } else {
            isLocationDefined = false;
            //Moscow
            location.setLatitude(Const.MOSCOW_LAT);
            location.setLongitude(Const.MOSCOW_LNG);
            Log.d("Last location", "null replace to Moscow");
        }
        return location;
    }

    /**
     * A null location zeroes both coordinates, which getLastLocation then reads as undefined.
     */
    public void setLastLocation(Location location) {
        if (location!=null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();

        } else {
            latitude = 0;
            longitude = 0;
        }
    }

    /**
     * Calls getLastLocation first, which resets the flag, so a value from setLocationDefined is
     * overwritten before it is read. The result is true only when both stored coordinates are
     * non-zero and not exactly equal to the fallback pair.
     */
    public boolean isLocationDefined() {
        Location latlng = getLastLocation();
        if (latlng.getLatitude() == Const.MOSCOW_LAT && latlng.getLongitude() == Const.MOSCOW_LNG) {
            return false;
        } else {
            return isLocationDefined;
        }
    }

    public void setLocationDefined(boolean locationDefined) {
        isLocationDefined = locationDefined;
    }
}
