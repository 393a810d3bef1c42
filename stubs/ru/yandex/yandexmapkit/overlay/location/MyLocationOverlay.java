// Stand-in for the Yandex MapKit my-location overlay. The app only switches it off, so it keeps
// the two switches and shows nothing.
package ru.yandex.yandexmapkit.overlay.location;

public class MyLocationOverlay {

    private boolean enabled = true;
    private boolean visible = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
