package com.evmedex.streetbee.data;

import java.io.Serializable;

/**
 * A postal address with its point. Kept by Answer (Serializable) and by PersonalInfo (saved with
 * Gson), so every field is a plain value with a non-null default: callers read the strings and
 * unbox the coordinates without null checks.
 */
public class Address implements Serializable {

    /**
     * Kept fixed: a different value makes Address instances serialized inside an Answer
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    private String postalcode = "";
    private String country = "";
    private String region = "";
    private String city = "";
    private String street = "";
    private String house = "";
    /**
     * Boxed, but starts at 0.0, so callers that unbox never meet null unless setLat or setLng
     * stores one.
     */
    private Double lat = 0.0;
    private Double lng = 0.0;
    private boolean approved = false;

    public Address() {
    }

    /**
     * Filled means it can be found on the map by its text: city, street and house are all given.
     */
    public boolean isAddressFilled() {
        // Blank here means null or whitespace only. Postal code, country and region are not
        // needed.
        return !isEmpty(city) && !isEmpty(street) && !isEmpty(house);
    }

    /**
     * The non-empty parts joined by ", ", from postal code to house.
     */
    public String getAddresSingLine() {
        // Example: postal code "101000", city "Moscow", street "  ", house "5" gives "101000,
        // Moscow, 5". When every part is blank the result is "".
        StringBuilder sb = new StringBuilder();
        String[] parts = {postalcode, country, region, city, street, house};
        for (String part : parts) {
            if (!isEmpty(part)) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(part);
            }
        }
        return sb.toString();
    }

    private static boolean isEmpty(String s) {
        // Null counts as empty because the setters store whatever they are given.
        return s == null || s.trim().isEmpty();
    }

    public String getPostalcode() {
        return postalcode;
    }

    public void setPostalcode(String postalcode) {
        this.postalcode = postalcode;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getHouse() {
        return house;
    }

    public void setHouse(String house) {
        this.house = house;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public boolean isApproved() {
        return approved;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }
}
