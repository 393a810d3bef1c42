package com.evmedex.streetbee.screens.tasks.map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.evmedex.streetbee.utils.Utils;

import ru.streetbee.app.R;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Map pin that shows the number of tasks in a group.
 */
public class GroupOverlayItem  extends OverlayItem {

   public GroupOverlayItem(GeoPoint geoPoint, final int number, final Activity act) {
       super(geoPoint, act.getResources().getDrawable(R.drawable.map_pin_group_new));

        // Draws the group count onto the pin in the background
        Thread thread = new Thread() {
            @Override
            public void run() {

              // The bitmap is built on a background thread, and the drawable is swapped on the UI
              // thread when it is ready. Until then the plain group pin shows.
              final Bitmap bm = Utils.drawTextToBitmap(act, "map_pin_group_new.png", number +"");

               if (bm != null) {
                   act.runOnUiThread(new Runnable() {
                   public void run() {
                   try {
                       Drawable d = new BitmapDrawable(act.getResources(), bm);
                       setDrawable(d);
                       // setDrawable takes the offsets from the new drawable, so the Y offset is
                       // doubled again after the swap. A failure in this block is ignored and
                       // leaves the plain pin in place.
                       setOffsetCenterY(getOffsetCenterY() * 2);

                   } catch (Exception e) {}
                   }
                   });
               }
            }
        };

        // Doubling the vertical centre offset anchors the pin by its tip rather than its middle.
        // It is done before the thread starts, so it cannot land on top of the thread's doubling.
        setOffsetCenterY(getOffsetCenterY() * 2);
        thread.start();
    }

    @Override
    public int compareTo(Object object) {
    int p1 = getPriority();
    int p2 = ((OverlayItem) object).getPriority();
    return p1 < p2 ? -1 : (p1 == p2 ? 0 : 1);
  }
}
