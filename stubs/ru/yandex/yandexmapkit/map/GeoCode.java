// Stand-in for the Yandex MapKit GeoCode: one geocoder answer as display strings. The app only
// implements GeoCodeListener and never asks the map to geocode, so nothing here produces one.
package ru.yandex.yandexmapkit.map;

public class GeoCode {

    private final String title;
    private final String subtitle;
    private final String displayName;

    public GeoCode(String title, String subtitle, String displayName) {
        this.title = title;
        this.subtitle = subtitle;
        this.displayName = displayName;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDisplayName() {
        return displayName;
    }
}
