/*
 * Holds one answer or answer option, with a field for each response kind (number, date, text,
 * media, phone, address, location). It also carries flags and the Action to follow when the option
 * is chosen.
 */
package com.evmedex.streetbee.data;

import com.evmedex.streetbee.data.media.Media;

import java.io.Serializable;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class Answer implements Serializable {

	private static final long serialVersionUID = 5146481346425179843L;
	public String title = "";
	public Double number = null;
	public String date = "";
	public String text = "";
	public Media photoObject = null;
	public String videoPath = "";
	public String videoPreview = "";
	public String audioPath = "";
	public String phone = "";
	public boolean isAnswered = false;
	public boolean isAgainstAll = false;
	public Action action = new Action();
	public String id ;

	public Address address;
	public boolean isSelected;
	/**
	 * Location is stored as two nullable Doubles rather than a GeoPoint, and getLocation and
	 * setLocation convert between them.
	 */
	private Double lat;
	private Double lng;

	public Answer() {

	}

	public Answer(String title) {
		this.title = title;
	}

	public Answer(String title, Action action) {
		this.title = title;
		this.action = action;

	}

	/**
	 * Returns null unless both coordinates are set; setLocation(null) clears both.
	 */
	public GeoPoint getLocation() {
		if(lat != null && lng != null){
			return new GeoPoint(lat, lng);
		}else{
			return null;
		}
	}
	
	public void setLocation(GeoPoint location){
		if(location == null){
			lat = null;
			lng = null;
		}else{
			lat = location.getLat();
			lng = location.getLon();
		}
	}

}
