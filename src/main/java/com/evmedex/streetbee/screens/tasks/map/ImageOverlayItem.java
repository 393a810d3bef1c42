/*
 * Map pin drawn from a drawable resource, with its vertical centre offset doubled as the group pin
 * does, and ordered by priority.
 */
package com.evmedex.streetbee.screens.tasks.map;

import android.app.Activity;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class ImageOverlayItem extends OverlayItem {

    public ImageOverlayItem(GeoPoint geoPoint, final int resDrawable, String imageUrl, final Activity act) {
        super(geoPoint, act.getResources().getDrawable(resDrawable));


            setOffsetCenterY(getOffsetCenterY() * 2);
    }

    /**
     * Priorities sort ascending and equal ones give 0; for example, 2 against 5 returns -1.
     */
    @Override
    public int compareTo(Object object) {
    int p1 = getPriority();
    int p2 = ((OverlayItem) object).getPriority();
    return p1 < p2 ? -1 : (p1 == p2 ? 0 : 1);
  }
}
