// Stand-in for the Yandex MapKit OnMapListener: told of scroll, zoom and scale events (see MapEvent).
package ru.yandex.yandexmapkit.map;

public interface OnMapListener {

    void onMapActionEvent(MapEvent event);
}
