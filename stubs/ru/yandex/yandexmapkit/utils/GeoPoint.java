// Stand-in for the Yandex MapKit GeoPoint: a latitude/longitude pair in degrees, compared by value.
package ru.yandex.yandexmapkit.utils;

public class GeoPoint {

    private double lat;
    private double lon;

    public GeoPoint() {
    }

    public GeoPoint(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GeoPoint)) {
            return false;
        }
        GeoPoint other = (GeoPoint) o;
        return Double.compare(lat, other.lat) == 0 && Double.compare(lon, other.lon) == 0;
    }

    @Override
    public int hashCode() {
        long bits = Double.doubleToLongBits(lat) * 31 + Double.doubleToLongBits(lon);
        return (int) (bits ^ (bits >>> 32));
    }

    @Override
    public String toString() {
        return "GeoPoint[" + lat + "," + lon + "]";
    }
}
