/*
 * Map view meant to sit inside a scrolling parent. While a finger is down it asks its ancestors
 * not to intercept, so drags move the map instead of scrolling the page. It catches touch dispatch
 * exceptions as the other map views do.
 */
package com.evmedex.streetbee.screens.tasks.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ru.yandex.yandexmapkit.MapView;

public class ScrollMapView extends MapView {
    public ScrollMapView(Context context, String apiKey) {
        super(context, apiKey);
    }

    public ScrollMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                this.getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                this.getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }

        super.onTouchEvent(event);
        // Returning true keeps the rest of the gesture coming here, whatever super returned.
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        try {
            return super.dispatchTouchEvent(motionEvent);
        } catch (Exception e) {/*чтоб наше приложение не вылетало.*/}
        return false;
    }
}
