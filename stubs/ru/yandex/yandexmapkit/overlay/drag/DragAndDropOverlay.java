// Stand-in for the Yandex MapKit DragAndDropOverlay: an Overlay whose dragable DragAndDropItems
// follow the finger from where it goes down on them until it lifts.
package ru.yandex.yandexmapkit.overlay.drag;


import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class DragAndDropOverlay extends Overlay {

    private DragAndDropItem dragged;
    // From the finger to the item's geo point on the screen, kept while dragging.
    private float grabDx;
    private float grabDy;

    public DragAndDropOverlay(MapController mapController) {
        super(mapController);
    }

    @Override
    public boolean onDragStart(float x, float y) {
        OverlayItem item = findItemAt(x, y);
        if (!(item instanceof DragAndDropItem) || !((DragAndDropItem) item).isDragable()) {
            return false;
        }
        dragged = (DragAndDropItem) item;
        ScreenPoint p = getMapController().getScreenPoint(item.getGeoPoint());
        grabDx = p.getX() - x;
        grabDy = p.getY() - y;
        return true;
    }

    @Override
    public void onDragMove(float x, float y) {
        if (dragged != null) {
            dragged.setGeoPoint(getMapController().getGeoPoint(new ScreenPoint(x + grabDx, y + grabDy)));
        }
    }

    @Override
    public void onDragEnd() {
        dragged = null;
    }
}
