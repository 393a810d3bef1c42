/*
 * Map balloon for a group of tasks, holding its own copy of the task list and one title label. The
 * map kit calls inflateView to build the view into the inherited model field, and only after that
 * does setTitleText have a label to write into. The listener callbacks do nothing except log the
 * id of the clicked view.
 */
package com.evmedex.streetbee.screens.tasks.map;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evmedex.streetbee.data.TaskItem;

import java.util.ArrayList;

import ru.streetbee.app.R;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.overlay.balloon.OnBalloonListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class GroupBalloonItem extends BalloonItem implements OnBalloonListener {

    Context mContext;
    protected TextView tvTitle;
    /**
     * The three-argument constructor fills this with the given tasks' elements, so later changes
     * to the caller's list do not reach it; otherwise it stays empty.
     */
    public ArrayList<TaskItem> tasks = new ArrayList<TaskItem>();

    public GroupBalloonItem(Context context, GeoPoint geoPoint) {
        super(context, geoPoint);
        mContext = context;
    }

    public GroupBalloonItem(Context context, GeoPoint geoPoint, ArrayList<TaskItem> tasks) {
        super(context, geoPoint);
        mContext = context;
        this.tasks.clear();
        this.tasks.addAll(tasks);
    }

    @Override
    public void inflateView(Context context) {

         model = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.map_ballon_group, null);

        tvTitle  = (TextView) model.findViewById(R.id.text_view_map_details);
    }

    /**
     * Text set before inflateView has run is dropped, not kept for later.
     */
    public void setTitleText(String text) {
        if (tvTitle != null) {
            tvTitle.setText(text);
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
}
