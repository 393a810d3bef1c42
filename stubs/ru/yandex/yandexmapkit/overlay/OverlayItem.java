// Stand-in for the Yandex MapKit OverlayItem: a drawable pinned to a geo point, optionally with a
// balloon shown when it is tapped. The point of the drawable that sits on the geo point is its
// centre (offsetCenterX/Y, half its size) moved by offsetX/Y.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class OverlayItem implements Comparable {

    // Size used for a drawable without an intrinsic size (e.g. a shape), in dp.
    private static final int DEFAULT_SIZE_DP = 32;

    private volatile GeoPoint geoPoint;
    private volatile Drawable drawable;
    private int offsetCenterX;
    private int offsetCenterY;
    private int offsetX;
    private int offsetY;
    private final byte priority = 0;
    private BalloonItem balloonItem;
    Overlay overlay;

    public OverlayItem(GeoPoint geoPoint, Drawable drawable) {
        this.geoPoint = geoPoint;
        setDrawable(drawable);
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
        repaint();
    }

    /**
     * May be called from any thread. The centre offsets are taken from the new drawable.
     */
    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
        if (drawable != null) {
            offsetCenterX = width(drawable) / 2;
            offsetCenterY = height(drawable) / 2;
        } else {
            offsetCenterX = 0;
            offsetCenterY = 0;
        }
        repaint();
    }

    public int getOffsetCenterY() {
        return offsetCenterY;
    }

    public void setOffsetCenterY(int offsetCenterY) {
        this.offsetCenterY = offsetCenterY;
        repaint();
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
        repaint();
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
        repaint();
    }

    public byte getPriority() {
        return priority;
    }

    public void setBalloonItem(BalloonItem balloonItem) {
        this.balloonItem = balloonItem;
    }

    public BalloonItem getBalloonItem() {
        return balloonItem;
    }

    /**
     * Where the drawable lies on the map view, or null when the item has no drawable or is not on
     * a map.
     */
    public Rect getScreenBounds() {
        Drawable d = drawable;
        GeoPoint p = geoPoint;
        if (d == null || p == null || overlay == null) {
            return null;
        }
        ScreenPoint sp = overlay.getMapController().getScreenPoint(p);
        int left = Math.round(sp.getX()) - offsetCenterX - offsetX;
        int top = Math.round(sp.getY()) - offsetCenterY - offsetY;
        return new Rect(left, top, left + width(d), top + height(d));
    }

    Drawable getDrawable() {
        return drawable;
    }

    @Override
    public int compareTo(Object object) {
        int p1 = getPriority();
        int p2 = ((OverlayItem) object).getPriority();
        return p1 < p2 ? -1 : (p1 == p2 ? 0 : 1);
    }

    private void repaint() {
        Overlay o = overlay;
        if (o != null) {
            o.getMapController().repaint();
        }
    }

    private int width(Drawable d) {
        int w = d.getIntrinsicWidth();
        return w > 0 ? w : defaultSize();
    }

    private int height(Drawable d) {
        int h = d.getIntrinsicHeight();
        return h > 0 ? h : defaultSize();
    }

    private int defaultSize() {
        float density = android.content.res.Resources.getSystem().getDisplayMetrics().density;
        return Math.round(DEFAULT_SIZE_DP * density);
    }
}
