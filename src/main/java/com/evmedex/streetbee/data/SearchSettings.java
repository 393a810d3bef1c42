/*
 * Holds the settings for a search: the location source, a radius choice, a search type (NEARER or
 * COSTLY), an optional point, a map-search flag and a numeric radius. It starts at CURRENT_PLACE,
 * KM_3 and NEARER, with no point and map search on. Each setter replaces a single value.
 */
package com.evmedex.streetbee.data;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class SearchSettings {

    private SearchLocation location = SearchLocation.CURRENT_PLACE;
    private SearchRadius radius = SearchRadius.KM_3;
    private SearchType type = SearchType.NEARER;
    /**
     * Null until setSerachPoint is called, so getSerachPoint may return null.
     */
    private GeoPoint serachPoint = null;
    private boolean isMapSearch = true;
    /**
     * Float radius kept apart from the SearchRadius enum; it starts at 0 and nothing here derives
     * it from that enum.
     */
    private float currentRadius = 0;

    public enum SearchLocation {
        CURRENT_PLACE, ADDRESS_1, ADDRESS_2
    }

    public enum SearchRadius {
        KM_3, KM_5, KM_10
    }

    public enum SearchType {
        NEARER, COSTLY
    }

    public SearchLocation getLocation() {
        return location;
    }

    public void setLocation(SearchLocation location) {
        this.location = location;
    }

    public SearchRadius getRadius() {
        return radius;
    }

    public void setRadius(SearchRadius radius) {
        this.radius = radius;
    }

    public SearchType getType() {
        return type;
    }

    public void setType(SearchType type) {
        this.type = type;
    }

    public boolean isMapSearch() {
        return isMapSearch;
    }

    public void setMapSearch(boolean isMapSearch) {
        this.isMapSearch = isMapSearch;
    }

    public GeoPoint getSerachPoint() {
        return serachPoint;
    }

    public void setSerachPoint(GeoPoint serachPoint) {
        this.serachPoint = serachPoint;
    }

    public float getCurrentRadius() {
        return currentRadius;
    }

    public void setCurrentRadius(float currentRadius) {
        this.currentRadius = currentRadius;
    }

}
