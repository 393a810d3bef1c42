// Stand-in for the Yandex MapKit MapController: the map's centre and zoom, a Web-Mercator
// projection between geo points and the view's pixels (256 dp per world at zoom 0, doubling per
// zoom level), its overlays, and the OnMapListeners. Every move and zoom, whether asked for here
// or made by a gesture, reaches the listeners as a MapEvent posted to the main thread.
package ru.yandex.yandexmapkit;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapController {

    static final float MIN_ZOOM = 1;
    static final float MAX_ZOOM = 17;
    private static final double TILE_DP = 256;
    private static final double MAX_SIN_LAT = 0.9999;

    private final MapView mapView;
    private final OverlayManager overlayManager;
    private final List<OnMapListener> listeners = new ArrayList<OnMapListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private GeoPoint center = new GeoPoint(0, 0);
    private float zoom = 10;
    private boolean enabled = true;
    // A span asked for before the view had a size, applied once it has one.
    private double[] pendingSpan;

    MapController(MapView mapView) {
        this.mapView = mapView;
        this.overlayManager = new OverlayManager(this);
    }

    public OverlayManager getOverlayManager() {
        return overlayManager;
    }

    public void addMapListener(OnMapListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMapListener(OnMapListener listener) {
        listeners.remove(listener);
    }

    public void setPositionNoAnimationTo(GeoPoint point) {
        moveTo(point);
    }

    /** Moves at once: the stand-in does not animate. */
    public void setPositionAnimationTo(GeoPoint point) {
        moveTo(point);
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public void setZoomCurrent(float zoom) {
        pendingSpan = null;
        zoomTo(zoom);
    }

    public float getZoomCurrent() {
        return zoom;
    }

    public void zoomIn() {
        zoomTo(zoom + 1);
    }

    public void zoomOut() {
        zoomTo(zoom - 1);
    }

    /**
     * Zooms to the closest whole level at which the given spans of latitude and longitude, in
     * degrees around the centre, fit in the view.
     */
    public void setZoomToSpan(double latSpan, double lonSpan) {
        if (mapView.getWidth() == 0 || mapView.getHeight() == 0) {
            pendingSpan = new double[] {latSpan, lonSpan};
            return;
        }
        pendingSpan = null;
        double world0 = worldSize(0);
        double dx = Math.abs(lonSpan) / 360 * world0;
        double dy = Math.abs(mercatorY(center.getLat() + latSpan / 2, world0)
                - mercatorY(center.getLat() - latSpan / 2, world0));
        double fit = Double.MAX_VALUE;
        if (dx > 0) {
            fit = Math.min(fit, mapView.getWidth() / dx);
        }
        if (dy > 0) {
            fit = Math.min(fit, mapView.getHeight() / dy);
        }
        zoomTo(fit == Double.MAX_VALUE ? MAX_ZOOM : (float) Math.floor(Math.log(fit) / Math.log(2)));
    }

    /** While disabled the map ignores gestures; calls made here still work. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    boolean isEnabled() {
        return enabled;
    }

    public int getHeight() {
        return mapView.getHeight();
    }

    public GeoPoint getGeoPoint(ScreenPoint point) {
        double size = worldSize(zoom);
        double mx = mercatorX(center.getLon(), size) + point.getX() - mapView.getWidth() / 2.0;
        double my = mercatorY(center.getLat(), size) + point.getY() - mapView.getHeight() / 2.0;
        double lon = mx / size * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my / size))));
        return new GeoPoint(lat, lon);
    }

    public ScreenPoint getScreenPoint(GeoPoint point) {
        double size = worldSize(zoom);
        double x = mercatorX(point.getLon(), size) - mercatorX(center.getLon(), size) + mapView.getWidth() / 2.0;
        double y = mercatorY(point.getLat(), size) - mercatorY(center.getLat(), size) + mapView.getHeight() / 2.0;
        return new ScreenPoint((float) x, (float) y);
    }

    /** Shows the balloon of the given item, in place of any other. */
    public void showBalloon(OverlayItem item) {
        mapView.showBalloon(item);
    }

    /** Items or overlays were added or removed. */
    public void itemsChanged() {
        mapView.itemsChanged();
    }

    /** Something on the map changed its look; safe from any thread. */
    public void repaint() {
        mapView.postInvalidate();
    }

    /** Moves the centre by the given pixels, as a scroll gesture does. */
    void scrollBy(float dx, float dy) {
        center = getGeoPoint(new ScreenPoint(mapView.getWidth() / 2f + dx, mapView.getHeight() / 2f + dy));
        mapView.invalidate();
    }

    /** Changes the zoom by a pinch, keeping the centre. */
    void scaleBy(float factor) {
        zoom = clampZoom(zoom + (float) (Math.log(factor) / Math.log(2)));
        mapView.invalidate();
    }

    void onSizeKnown() {
        if (pendingSpan != null) {
            setZoomToSpan(pendingSpan[0], pendingSpan[1]);
        }
    }

    void sendEvent(final int msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!mapView.isAttachedToWindow()) {
                    return; // the map's screen is gone
                }
                for (OnMapListener listener : new ArrayList<OnMapListener>(listeners)) {
                    if (listeners.contains(listener)) {
                        listener.onMapActionEvent(new MapEvent(msg));
                    }
                }
            }
        });
    }

    private void moveTo(GeoPoint point) {
        center = new GeoPoint(point.getLat(), point.getLon());
        mapView.invalidate();
        sendEvent(MapEvent.MSG_SCROLL_END);
    }

    private void zoomTo(float newZoom) {
        zoom = clampZoom(newZoom);
        mapView.invalidate();
        sendEvent(MapEvent.MSG_ZOOM_END);
    }

    private float clampZoom(float z) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
    }

    private double worldSize(float z) {
        float density = mapView.getResources().getDisplayMetrics().density;
        return TILE_DP * density * Math.pow(2, z);
    }

    private static double mercatorX(double lon, double size) {
        return (lon + 180) / 360 * size;
    }

    /**
     * Spherical Mercator. Yandex maps use the elliptical Mercator (EPSG:3395), so at a given
     * latitude the y found here is a little off from the real MapKit's, most of all far from the
     * equator.
     */
    private static double mercatorY(double lat, double size) {
        double sin = Math.max(-MAX_SIN_LAT, Math.min(MAX_SIN_LAT, Math.sin(Math.toRadians(lat))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
    }
}
