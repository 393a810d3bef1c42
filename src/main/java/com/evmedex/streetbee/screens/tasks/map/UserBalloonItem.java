/*
 * Map balloon built from the location layout, with one title label and its own copy of a task
 * list. The label exists only after the map kit calls inflateView, which sets the inherited model
 * field. The listener callbacks are empty apart from logging the clicked view's id.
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

public class UserBalloonItem extends BalloonItem implements OnBalloonListener {

    Context mContext;
    protected TextView tvTitle;
    /**
     * The three-argument constructor fills this with the given tasks' elements, so the caller's
     * list can change without affecting it; otherwise it stays empty.
     */
    public ArrayList<TaskItem> tasks = new ArrayList<TaskItem>();

    public UserBalloonItem(Context context, GeoPoint geoPoint) {
        super(context, geoPoint);
        mContext = context;
    }

    public UserBalloonItem(Context context, GeoPoint geoPoint, ArrayList<TaskItem> tasks) {
        super(context, geoPoint);
        mContext = context;
        this.tasks.clear();
        this.tasks.addAll(tasks);
    }

    @Override
    public void inflateView(Context context) {
        model = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.map_ballon_location, null);

        tvTitle  = (TextView) model.findViewById(R.id.text_view_map_details);
    }

    /**
     * A title set before inflateView has created the label is silently lost.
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
