// Stand-in for the Yandex MapKit MapView: a plain map view. It paints a plain background and each
// overlay's item drawables at their screen points, scrolls with one finger and zooms with two
// (while its MapController is enabled), lets DragAndDropOverlays drag their items, hands a tap to
// the overlays (topmost first) and shows the balloon of a tapped item above it, or hides the
// balloon when nothing takes the tap. While the controller is disabled, touches go to the plain
// View handling, so a click listener set on the map works. The API key is kept and not checked.
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;

public class MapView extends FrameLayout {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final int BACKGROUND = Color.rgb(0xEE, 0xEA, 0xE0);

    private final String apiKey;
    private final MapController mapController;
    private final ScaleGestureDetector scaleDetector;
    private final int touchSlop;

    private OverlayItem balloonOwner;
    private BalloonItem balloon;
    private View balloonView;

    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean moved;
    private boolean scrolling;
    private boolean scaling;
    private boolean pointersChanged;
    private Overlay dragOverlay;

    public MapView(Context context, String apiKey) {
        super(context);
        this.apiKey = apiKey;
        mapController = new MapController(this);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    /** From XML; the key may be given as android:apiKey. */
    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.apiKey = attrs == null ? null : attrs.getAttributeValue(ANDROID_NS, "apiKey");
        mapController = new MapController(this);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    public MapController getMapController() {
        return mapController;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mapController.onSizeKnown();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // MapKit draws downloaded map tiles beneath the overlays, but this stub has none, so
        // overlays, their items and the balloon sit on this flat colour alone.
        canvas.drawColor(BACKGROUND);
        for (Overlay overlay : mapController.getOverlayManager().getOverlaysInOrder()) {
            overlay.draw(canvas);
        }
        placeBalloon();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mapController.isEnabled()) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                moved = false;
                scrolling = false;
                pointersChanged = false;
                dragOverlay = findDragOverlay(x, y);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                pointersChanged = true;
                moved = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (scaling) {
                    return true;
                }
                if (pointersChanged) {
                    // Another finger came or went: start over from where this one is.
                    pointersChanged = false;
                    lastX = x;
                    lastY = y;
                    return true;
                }
                if (!moved && Math.hypot(x - downX, y - downY) > touchSlop) {
                    moved = true;
                    if (dragOverlay == null) {
                        scrolling = true;
                        mapController.sendEvent(MapEvent.MSG_SCROLL_BEGIN);
                    }
                }
                if (moved) {
                    if (dragOverlay != null) {
                        dragOverlay.onDragMove(x, y);
                    } else if (scrolling) {
                        mapController.scrollBy(lastX - x, lastY - y);
                        mapController.sendEvent(MapEvent.MSG_SCROLL_MOVE);
                    }
                    lastX = x;
                    lastY = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
                endGesture();
                if (!moved) {
                    dispatchTap(x, y);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                endGesture();
                return true;
            default:
                return true;
        }
    }

    private void endGesture() {
        if (dragOverlay != null) {
            dragOverlay.onDragEnd();
            dragOverlay = null;
        }
        if (scrolling) {
            scrolling = false;
            mapController.sendEvent(MapEvent.MSG_SCROLL_END);
        }
    }

    private Overlay findDragOverlay(float x, float y) {
        List<Overlay> overlays = mapController.getOverlayManager().getOverlaysInOrder();
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onDragStart(x, y)) {
                return overlays.get(i);
            }
        }
        return null;
    }

    private void dispatchTap(float x, float y) {
        List<Overlay> overlays = mapController.getOverlayManager().getOverlaysInOrder();
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onSingleTapUp(x, y)) {
                return;
            }
        }
        hideBalloon();
    }

    void showBalloon(OverlayItem item) {
        BalloonItem newBalloon = item.getBalloonItem();
        if (newBalloon == null || newBalloon == balloon) {
            return;
        }
        hideBalloon();
        balloonOwner = item;
        balloon = newBalloon;
        balloonView = newBalloon.getView();
        if (balloonView != null) {
            if (balloonView.getParent() instanceof ViewGroup) {
                ((ViewGroup) balloonView.getParent()).removeView(balloonView);
            }
            balloonView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    OnBalloonListener listener = balloon == null ? null : balloon.getOnBalloonListener();
                    if (listener != null) {
                        listener.onBalloonViewClick(balloon, v);
                    }
                }
            });
            addView(balloonView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
        invalidate();
        if (newBalloon.getOnBalloonListener() != null) {
            newBalloon.getOnBalloonListener().onBalloonShow(newBalloon);
        }
    }

    private void hideBalloon() {
        BalloonItem old = balloon;
        if (old == null) {
            return;
        }
        if (balloonView != null) {
            balloonView.setOnClickListener(null);
            removeView(balloonView);
        }
        balloon = null;
        balloonOwner = null;
        balloonView = null;
        if (old.getOnBalloonListener() != null) {
            old.getOnBalloonListener().onBalloonHide(old);
        }
    }

    /** Hides the balloon when its item has left the map, and repaints. */
    void itemsChanged() {
        if (balloonOwner != null && !isOnMap(balloonOwner)) {
            hideBalloon();
        }
        invalidate();
    }

    private boolean isOnMap(OverlayItem item) {
        for (Overlay overlay : mapController.getOverlayManager().getOverlaysInOrder()) {
            if (overlay.containsItem(item)) {
                return true;
            }
        }
        return false;
    }

    /** Puts the balloon's bottom centre on the top centre of its item's drawable. */
    private void placeBalloon() {
        if (balloonView == null || balloonOwner == null) {
            return;
        }
        Rect bounds = balloonOwner.getScreenBounds();
        if (bounds == null) {
            return;
        }
        balloonView.setTranslationX(bounds.centerX() - balloonView.getWidth() / 2f);
        balloonView.setTranslationY(bounds.top - balloonView.getHeight());
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (dragOverlay != null) {
                return false;
            }
            scaling = true;
            mapController.sendEvent(MapEvent.MSG_SCALE_BEGIN);
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            mapController.scaleBy(detector.getScaleFactor());
            mapController.sendEvent(MapEvent.MSG_SCALE_MOVE);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            scaling = false;
            pointersChanged = true;
            mapController.sendEvent(MapEvent.MSG_SCALE_END);
        }
    }
}
