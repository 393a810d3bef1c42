// Stand-in for the Yandex MapKit MapEvent: what the map just did, as a message code.
package ru.yandex.yandexmapkit.map;

public class MapEvent {

    // The codes the app compares getMsg() with: a gesture's begin, move and end for scrolling,
    // zooming and pinch scaling.
    public static final int MSG_SCROLL_BEGIN = 1;
    public static final int MSG_SCROLL_MOVE = 2;
    public static final int MSG_SCROLL_END = 3;
    public static final int MSG_ZOOM_BEGIN = 4;
    public static final int MSG_ZOOM_MOVE = 5;
    public static final int MSG_ZOOM_END = 6;
    public static final int MSG_SCALE_BEGIN = 7;
    public static final int MSG_SCALE_MOVE = 8;
    public static final int MSG_SCALE_END = 9;

    private final int msg;

    public MapEvent(int msg) {
        this.msg = msg;
    }

    public int getMsg() {
        return msg;
    }
}
