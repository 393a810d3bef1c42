/*
 * Map balloon showing one task's title, address and price. The map kit's call to inflateView
 * creates the three labels in the inherited model field, and setTaskInfo then fills them.
 * setTaskInfo skips any label that is still null, so calling it before inflation shows nothing.
 * The listener callbacks only log the clicked view's id, and items sort by ascending priority.
 */
package com.evmedex.streetbee.screens.tasks.map;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmedex.streetbee.data.TaskItem;
import com.evmedex.streetbee.utils.Utils;

import ru.streetbee.app.R;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class TaskBalloonItem extends BalloonItem implements OnBalloonListener {

    /**
     * The context is kept so setTaskInfo can look up the currency string.
     */
    Context mContext;

    protected TextView tvTitle;
    protected TextView tvAddress;
    protected TextView tvPrice;

    public TaskBalloonItem(Context context, GeoPoint geoPoint) {
        super(context, geoPoint);
        mContext = context;
    }

    @Override
    public void inflateView(Context context) {

         model = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.map_ballon_details, null);

        tvTitle  = (TextView) model.findViewById(R.id.text_view_map_details_title);
        tvAddress  = (TextView) model.findViewById(R.id.text_view_map_details_address);
        tvPrice  = (TextView) model.findViewById(R.id.text_view_map_details_price);
    }

    public void setTaskInfo(TaskItem task) {
        if (tvTitle != null) {
            tvTitle.setText(task.getTitle());
        }

        if (tvAddress != null) {
            tvAddress.setText(task.getAddress());
        }

        if (tvPrice != null) {
            // The price text is the formatted amount plus the currency string. Its background is
            // orange for a reserved task and the main blue otherwise, matching the stripe on the
            // list row.
            String currency = mContext.getString(R.string.statistic_currency);
            tvPrice.setText(Utils.intFmt(task.getPrice()) + currency);
            if (task.isReservedStateReserved()) {
                tvPrice.setBackgroundResource(R.color.orange);
            } else {
                tvPrice.setBackgroundResource(R.color.blue_main_theme);
            }
        }
    }

    @Override
    public void onBalloonViewClick(BalloonItem balloonItem, View view) {
       Integer tag = view.getId();
       Log.d("TaskBalloonItem", " tag "+ tag);
    }

    @Override
    public void onBalloonShow(BalloonItem balloonItem) {

    }

    @Override
    public void onBalloonHide(BalloonItem balloonItem) {

    }

    @Override
    public void onBalloonAnimationStart(BalloonItem balloonItem) {

    }

    @Override
    public void onBalloonAnimationEnd(BalloonItem balloonItem) {

    }

    /**
     * The argument must be an OverlayItem or the cast throws; for example, priority 7 against 3
     * returns 1.
     */
    @Override
    public int compareTo(Object object) {
    int p1 = getPriority();
    int p2 = ((OverlayItem) object).getPriority();
    return p1 < p2 ? -1 : (p1 == p2 ? 0 : 1);
  }
}
