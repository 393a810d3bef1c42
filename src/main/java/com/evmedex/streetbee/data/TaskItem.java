/*
 * Holds one task as a serializable model object that also serves as a map cluster item.
 * getPosition turns the stored lat and lon into a LatLng for clustering, and getResIdForPin picks
 * the pin drawable from the reservation state string. Requirement flags are set one by one through
 * setters and read back singly or as an ordered icon list from getIconsSet. Live values such as
 * favorite state, progress, status and distance sit beside the task data and change only through
 * their setters. Nothing in the class checks these values against each other.
 */
package com.evmedex.streetbee.data;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.evmedex.streetbee.customviews.IconsFunctions;
import com.evmedex.streetbee.utils.Const;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import ru.streetbee.app.R;

/**
 * Field defaults apply to every constructor, so an item built with only a title still carries the
 * default requirement flags, dates, status and required distance.
 */
public class TaskItem implements Serializable, ClusterItem {

    /**
     * Fixed so that serialized items stay readable after compatible edits. With a fixed value,
     * added fields read back with their defaults and removed fields are ignored, but changing a
     * field's type still breaks reading older streams.
     */
    private static final long serialVersionUID = -7605514073516570156L;

    /**
     * The three values that reservedState is compared against. The checks use equals, so case and
     * spelling must match exactly.
     */
    public static final String RESERVED_STATE_VACANT = "vacant";
    public static final String RESERVED_STATE_RESERVED_BY_ME = "reservedbyme";
    public static final String RESERVED_STATE_RESERVED = "reserved";

    public boolean isMapGrouped = false;
    ///////////////////////////////////////////
    //  Task Data
    ///////////////////////////////////////////
    int id = -1;
    /**
     * Starts at -1, as id does. The two-argument constructor is the only constructor that sets it.
     */
    int reservedTaskId = -1;
    String title = "Test title";
    double price = 0;
    String group = "";
    String groupIcon = "";
    /**
     * Boxed so that null can mean "not set". getPosition unboxes both, so both must be non-null
     * before clustering asks for a position.
     */
    Double lat = null;
    Double lon = null;
    boolean favoriteFixed = false;

    /**
     * Only gps, photo and video default to true, so a new item reports those three requirements
     * until the setters clear them.
     */
    boolean gpsRequired = true;
    boolean photoRequired = true;
    boolean videoRequired = true;
    boolean audioRequired = false;
    /**
     * The accelerometer and gyroscope flags have getters and setters, but getIconsSet adds no icon
     * for either of them.
     */
    boolean accelerometerRequired = false;
    boolean gyroscopeRequired = false;
    boolean choice_required = false;
    boolean checkbox_required = false;
    boolean multiple_required = false;
    boolean number_required = false;
    boolean date_required = false;
    boolean text_required = false;
    boolean address_required = false;
    boolean phone_required = false;
    String description = "Описание";
    String address = "ул Ленина, д 64";
    String rejectedReason = "";
    String name = "";
    double time = 0;
    /**
     * Each Date defaults to the moment the object is built, not to null. An unset deadline
     * therefore reads the same as one set to the creation time.
     */
    Date deadline = new Date();
    Date localCreatedDate = new Date();
    Date endDate = new Date();
    ///////////////////////////////////////////
    //  Live Task Data
    ///////////////////////////////////////////
    boolean isFavorite = false;
    /**
     * Percentage kept as a plain int with no range check. getProgress formats it and
     * getProgressNumber returns it raw.
     */
    int progress = 0;

    /**
     * Java serializes enum constants by name, so renaming a constant breaks reading items saved
     * under the old name, while reordering constants does not.
     */
    public enum TaskStatus {
        VACANT,
        ONGOING,
        READY_FOR_SUBMISSION,
        SENT,
        IN_REVIEW,
        REJECTED,
        ACCEPTED,
        DISCUSSED,
        DISPUTED,
        REJECTED_BY_SUPPORT
    }


    /**
     * New items start as VACANT whatever reservedState holds, because the two are stored
     * separately and never synced here.
     */
    TaskStatus status = TaskStatus.VACANT;
    double distance = 0;

    private String normalUrl = "";
    /**
     * Written through setThumbUrl and read through getThumbRectUrl. The method names differ, but
     * both use this one field.
     */
    private String thumbRectUrl = "";

    public TaskItem() {

    }

    public TaskItem(String title) {
        this.title = title;
    }

    public TaskItem(String title, int reservedTaskId) {
        this.title = title;
        this.reservedTaskId = reservedTaskId;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    /**
     * Builds a fresh list on each call, adding one icon per set flag in the fixed order photo,
     * video, GPS, audio, number, choice, checkbox, multiple, date, text, address, phone. With the
     * defaults (gps, photo and video true) the result is [IconPhoto, IconVideo, IconGPS]. If no
     * flag is set, the list is empty.
     */
    public ArrayList<IconsFunctions.IconsType> getIconsSet() {
        ArrayList<IconsFunctions.IconsType> mIcons = new ArrayList<>();


        if (photoRequired) {
            mIcons.add(IconsFunctions.IconsType.IconPhoto);
        }

        if (videoRequired) {
            mIcons.add(IconsFunctions.IconsType.IconVideo);
        }

        if (gpsRequired) {
            mIcons.add(IconsFunctions.IconsType.IconGPS);
        }

        if (audioRequired) {
            mIcons.add(IconsFunctions.IconsType.IconAudio);
        }

        if (number_required) {
            mIcons.add(IconsFunctions.IconsType.IconNumber);
        }

        if (choice_required) {
            mIcons.add(IconsFunctions.IconsType.IconChoice);
        }

        if (checkbox_required) {
            mIcons.add(IconsFunctions.IconsType.IconCheckbox);
        }

        if (multiple_required) {
            mIcons.add(IconsFunctions.IconsType.IconMultiple);
        }

        if (date_required) {
            mIcons.add(IconsFunctions.IconsType.IconDate);
        }

        if (text_required) {
            mIcons.add(IconsFunctions.IconsType.IconText);
        }
        if (address_required) {
            mIcons.add(IconsFunctions.IconsType.IconAddress);
        }
        if (phone_required) {
            mIcons.add(IconsFunctions.IconsType.IconPhone);
        }
        return mIcons;
    }

    /**
     * Appends a percent sign to the raw number, so a progress of 45 returns "45%". Callers that
     * need the number should use getProgressNumber.
     */
    public String getProgress() {
        return String.valueOf(progress) + "%";
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getProgressNumber() {
        return progress;
    }

    public int getReservedTaskId() {
        return reservedTaskId;
    }

    public void setReservedTaskId(int reservedTaskId) {
        this.reservedTaskId = reservedTaskId;
    }

    /**
     * Maps the favorite flag to a heart drawable, filled when isFavorite is true. favoriteFixed
     * does not take part.
     */
    public int getFavoriteIcon() {
        if (isFavorite) {
            return R.drawable.icon_heart_on;
        } else {
            return R.drawable.icon_heart_off;
        }
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getGroupIcon() {
        return groupIcon;
    }

    public void setGroupIcon(String groupIcon) {
        this.groupIcon = groupIcon;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public boolean isFavoriteFixed() {
        return favoriteFixed;
    }

    public void setFavoriteFixed(boolean favoriteFixed) {
        this.favoriteFixed = favoriteFixed;
    }

    public boolean isGpsRequired() {
        return gpsRequired;
    }

    public void setGpsRequired(boolean gpsRequired) {
        this.gpsRequired = gpsRequired;
    }

    public boolean isPhotoRequired() {
        return photoRequired;
    }

    public void setPhotoRequired(boolean photoRequired) {
        this.photoRequired = photoRequired;
    }

    public boolean isVideoRequired() {
        return videoRequired;
    }

    public void setVideoRequired(boolean videoRequired) {
        this.videoRequired = videoRequired;
    }

    public boolean isAudioRequired() {
        return audioRequired;
    }

    public void setAudioRequired(boolean audioRequired) {
        this.audioRequired = audioRequired;
    }

    public boolean isAccelerometerRequired() {
        return accelerometerRequired;
    }

    public void setAccelerometerRequired(boolean accelerometerRequired) {
        this.accelerometerRequired = accelerometerRequired;
    }

    public boolean isGyroscopeRequired() {
        return gyroscopeRequired;
    }

    public void setGyroscopeRequired(boolean gyroscopeRequired) {
        this.gyroscopeRequired = gyroscopeRequired;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getTime() {
        return time;
    }

    public void setTime(double time) {
        this.time = time;
    }

    public Date getDeadline() {
        return deadline;
    }

    public void setDeadline(Date deadline) {
        this.deadline = deadline;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public boolean isChoice_required() {
        return choice_required;
    }

    public void setChoice_required(boolean choice_required) {
        this.choice_required = choice_required;
    }

    public boolean isCheckbox_required() {
        return checkbox_required;
    }

    public void setCheckbox_required(boolean checkbox_required) {
        this.checkbox_required = checkbox_required;
    }

    public boolean isMultiple_required() {
        return multiple_required;
    }

    public void setMultiple_required(boolean multiple_required) {
        this.multiple_required = multiple_required;
    }

    public boolean isNumber_required() {
        return number_required;
    }

    public void setNumber_required(boolean number_required) {
        this.number_required = number_required;
    }

    public boolean isDate_required() {
        return date_required;
    }

    public void setDate_required(boolean date_required) {
        this.date_required = date_required;
    }

    public boolean isText_required() {
        return text_required;
    }

    public void setText_required(boolean text_required) {
        this.text_required = text_required;
    }

    public boolean isAddress_required() {
        return address_required;
    }

    public void setAddress_required(boolean address_required) {
        this.address_required = address_required;
    }

    public boolean isPhone_required() {
        return phone_required;
    }

    public void setPhone_required(boolean phone_required) {
        this.phone_required = phone_required;
    }

    public String getRejectedReason() {
        return rejectedReason;
    }

    public void setRejectedReason(String rejectedReason) {
        this.rejectedReason = rejectedReason;
    }

    public Date getLocalCreatedDate() {
        return localCreatedDate;
    }

    public void setLocalCreatedDate(Date localCreatedDate) {
        this.localCreatedDate = localCreatedDate;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * Sets thumbRectUrl, the same field that getThumbRectUrl returns.
     */
    public void setThumbUrl(String thumb_rect_url) {
        thumbRectUrl = thumb_rect_url;
    }

    public String getNormalUrl() {
        return normalUrl;
    }

    public void setNormalUrl(String normal_url) {
        this.normalUrl = normal_url;
    }

    public String getThumbRectUrl() {
        return thumbRectUrl;
    }

    /**
     * Read from Const.getSentTaskDistance() when each item is constructed, so items created
     * earlier keep the value they got then. setRequiredDistance overrides it for a single item.
     */
    private float requiredDistance = Const.getSentTaskDistance();


    public float getRequiredDistance() {
        return requiredDistance;
    }

    public void setRequiredDistance(float required_distance) {
        this.requiredDistance = required_distance;
    }

    /**
     * Starts as null. Each of the three isReservedState checks treats null as false.
     */
    private String reservedState;

    public String getReservedState() {
        return reservedState;
    }

    public void setReservedState(String state) {
        reservedState = state;
    }

    /**
     * Any reservation, whether mine or someone else's, gives the orange pin. A null or "vacant"
     * state gives the default pin.
     */
    public int getResIdForPin() {
        return isReservedStateReserved() ? R.drawable.map_pin_new_orange : R.drawable.map_pin_new;
    }

    /**
     * Tests for "not vacant" rather than matching a known value. "reservedbyme", "reserved" or any
     * unrecognised non-null string all count as reserved.
     */
    public boolean isReservedStateReserved() {
        return reservedState != null && !reservedState.equals(RESERVED_STATE_VACANT);
    }

    public boolean isReservedStateReservedByMe() {
        return reservedState != null && reservedState.equals(RESERVED_STATE_RESERVED_BY_ME);
    }

    public boolean isReservedStateReservedBySomeone() {
        return reservedState != null && reservedState.equals(RESERVED_STATE_RESERVED);
    }

    /**
     * Called by the map clustering code for each item. Throws NullPointerException when lat or lon
     * is still null, because both are unboxed into the LatLng.
     */
    @Override
    public LatLng getPosition() {
        return new LatLng(lat, lon);
    }
}
