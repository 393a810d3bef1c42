/*
 * Frame layout meant to hold the map. Long clicks are off in all three constructors, and an
 * exception thrown while a touch is dispatched to it or its children is caught, with the event
 * reported as unconsumed.
 */
package com.evmedex.streetbee.screens.tasks.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class YandexMapContainer extends FrameLayout {
    public YandexMapContainer(Context context) {
        super(context);
        this.setLongClickable(false);
    }

    public YandexMapContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setLongClickable(false);
    }

    public YandexMapContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setLongClickable(false);
    }

    /**
     * Because this wraps the dispatch to its children, a touch that throws inside the map is
     * absorbed here.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        try {
            return super.dispatchTouchEvent(motionEvent);
        } catch (Exception e) {/*чтоб наше приложение не вылетало.*/}
        return false;
    }
}
