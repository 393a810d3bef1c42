// Stand-in for the Yandex MapKit GeoCodeListener: receives a geocoder answer.
package ru.yandex.yandexmapkit.map;

public interface GeoCodeListener {

    boolean onFinishGeoCode(GeoCode geoCode);
}
