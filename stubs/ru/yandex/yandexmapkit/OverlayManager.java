// Stand-in for the Yandex MapKit OverlayManager: the map's overlays in the order they are drawn
// (by compareTo, then by when they were added), plus the my-location overlay.
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.location.MyLocationOverlay;

public class OverlayManager {

    private final MapController mapController;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MyLocationOverlay myLocation = new MyLocationOverlay();

    OverlayManager(MapController mapController) {
        this.mapController = mapController;
    }

    public MyLocationOverlay getMyLocation() {
        return myLocation;
    }

    public void addOverlay(Overlay overlay) {
        overlays.add(overlay);
        mapController.itemsChanged();
    }

    public void removeOverlay(Overlay overlay) {
        overlays.remove(overlay);
        mapController.itemsChanged();
    }

    /** The overlays bottom first. */
    @SuppressWarnings("unchecked")
    List<Overlay> getOverlaysInOrder() {
        List<Overlay> copy = new ArrayList<Overlay>(overlays);
        Collections.sort(copy);
        return copy;
    }
}
