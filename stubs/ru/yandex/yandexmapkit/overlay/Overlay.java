// Stand-in for the Yandex MapKit Overlay: a layer of OverlayItems on one map. It draws its items
// (lowest compareTo first) and, on a tap, shows the balloon of the topmost item under the finger.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;

public class Overlay implements Comparable {

    private final MapController mapController;
    private final List<OverlayItem> items = new ArrayList<OverlayItem>();

    public Overlay(MapController mapController) {
        this.mapController = mapController;
    }

    public MapController getMapController() {
        return mapController;
    }

    public void addOverlayItem(OverlayItem item) {
        synchronized (items) {
            items.add(item);
        }
        item.overlay = this;
        mapController.itemsChanged();
    }

    public void clearOverlayItems() {
        synchronized (items) {
            for (OverlayItem item : items) {
                item.overlay = null;
            }
            items.clear();
        }
        mapController.itemsChanged();
    }

    public boolean containsItem(OverlayItem item) {
        synchronized (items) {
            return items.contains(item);
        }
    }

    /**
     * A tap at (x, y) in view pixels. Returns whether it was taken; an item under the finger takes
     * it and shows its balloon, if it has one.
     */
    public boolean onSingleTapUp(float x, float y) {
        OverlayItem item = findItemAt(x, y);
        if (item == null) {
            return false;
        }
        if (item.getBalloonItem() != null) {
            mapController.showBalloon(item);
        }
        return true;
    }

    /**
     * A finger went down at (x, y): returns whether this overlay drags something from here on.
     */
    public boolean onDragStart(float x, float y) {
        return false;
    }

    public void onDragMove(float x, float y) {
    }

    public void onDragEnd() {
    }

    /** Draws the items onto the map view's canvas. */
    public void draw(Canvas canvas) {
        for (OverlayItem item : sortedItems()) {
            Drawable d = item.getDrawable();
            Rect bounds = item.getScreenBounds();
            if (d != null && bounds != null) {
                d.setBounds(bounds);
                d.draw(canvas);
            }
        }
    }

    /** The topmost item whose drawable covers (x, y), or null. */
    protected OverlayItem findItemAt(float x, float y) {
        List<OverlayItem> sorted = sortedItems();
        for (int i = sorted.size() - 1; i >= 0; i--) {
            Rect bounds = sorted.get(i).getScreenBounds();
            if (bounds != null && bounds.contains((int) x, (int) y)) {
                return sorted.get(i);
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<OverlayItem> sortedItems() {
        List<OverlayItem> copy;
        synchronized (items) {
            copy = new ArrayList<OverlayItem>(items);
        }
        Collections.sort(copy);
        return copy;
    }

    @Override
    public int compareTo(Object object) {
        return 0;
    }
}
