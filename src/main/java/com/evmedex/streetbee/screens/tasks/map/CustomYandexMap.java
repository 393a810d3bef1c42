/*
 * Map view that turns off long clicks in both constructors and catches any exception thrown while
 * a touch is dispatched.
 */
package com.evmedex.streetbee.screens.tasks.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import ru.yandex.yandexmapkit.MapView;

public class CustomYandexMap extends MapView {

    public CustomYandexMap(Context context, String apiKey) {
        super(context, apiKey);
        this.setLongClickable(false);
    }

    public CustomYandexMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setLongClickable(false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        try {
            return super.dispatchTouchEvent(motionEvent);
        } catch (Exception e) {/*чтоб наше приложение не вылетало.*/}
        return false;
    }
}
