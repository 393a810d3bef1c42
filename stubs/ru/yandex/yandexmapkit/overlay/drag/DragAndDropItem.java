// Stand-in for the Yandex MapKit DragAndDropItem: an OverlayItem that a DragAndDropOverlay lets the
// user drag to a new geo point while it is dragable.
package ru.yandex.yandexmapkit.overlay.drag;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class DragAndDropItem extends OverlayItem {

    private boolean dragable;

    public DragAndDropItem(GeoPoint geoPoint, Drawable drawable) {
        super(geoPoint, drawable);
    }

    public void setDragable(boolean dragable) {
        this.dragable = dragable;
    }

    public boolean isDragable() {
        return dragable;
    }
}
