/*
 * Shows one task on a full-screen Yandex map and offers a button that hands its coordinates to an
 * external map app. onCreateView inflates the layout, pins the task through setMapCoordinats when
 * mTaskItem is already set, and shows the button only when isPackageExisted finds the Yandex Maps
 * package. The button calls openFullMap, which reads the same mTaskItem, so the field is expected
 * to be assigned before the view is created.
 */
package com.evmedex.streetbee.screens.tasks;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.evmedex.streetbee.data.TaskItem;
import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.screens.base.BaseFragment;
import com.evmedex.streetbee.screens.tasks.map.ImageOverlayItem;
import com.evmedex.streetbee.screens.tasks.map.TaskBalloonItem;
import com.evmedex.streetbee.utils.Utils;

import java.util.Locale;

import ru.streetbee.app.R;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MapViewFragment extends BaseFragment {

	/**
	 * Assigned directly by the caller rather than through arguments; if it is null, the map gets
	 * no pin.
	 */
	public TaskItem mTaskItem;
	private MapView mapView;
	private MapController mMapController;
	private OverlayManager mOverlayManager;

	@Override
	public void onStart() {
		super.onStart();
		s.onStart();
		Utils.setNavigationBarTitle(getString(R.string.map_view));
		Utils.setEnableSliding(false);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		s.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.map_full_view_fragment, container, false);
		
		mapView = (MapView) root.findViewById(R.id.viewer_map);
		
		Button btYandex = (Button) root.findViewById(R.id.button_open_yandex_map);
		btYandex.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openFullMap();
			}
		});

		// Runs after mapView is looked up, since setMapCoordinats reads it.
		if (mTaskItem != null)
			setMapCoordinats(mTaskItem);
		
		if (checkYandexMapAvalible())
			btYandex.setVisibility(View.VISIBLE);
		else
			btYandex.setVisibility(View.GONE);
		
		if (getActivity() instanceof BaseActivity)
			((BaseActivity)getActivity()).sentScreenGoogleAnalytics("map");
		
		return root;
	}
	
	@Override
	public void onBackPressed() {
		
	}
	
	private boolean checkYandexMapAvalible() {
        return isPackageExisted("ru.yandex.yandexmaps");
    }
	
	/**
	 * The package info itself is discarded. Only whether getPackageInfo throws
	 * NameNotFoundException matters, and a thrown exception gives false.
	 */
	public boolean isPackageExisted(String targetPackage){
        PackageManager pm = getActivity().getPackageManager();
        boolean existed;
        try {
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
            existed = true;
        } catch (PackageManager.NameNotFoundException e) {
            existed = false;
        }
        return existed;
    }

	/**
	 * Turns off the my-location marker. Then, only when both latitude and longitude are non-null,
	 * it builds one overlay with a single pin carrying the task's pin and group icons and a
	 * balloon with the task info. It centres the map on that pin without animation. With a missing
	 * coordinate the map has no pin and keeps its default position.
	 */
	private void setMapCoordinats(TaskItem task) {
		
        mMapController = mapView.getMapController();
        mOverlayManager = mMapController.getOverlayManager();

		mOverlayManager.getMyLocation().setEnabled(false);
		
		getResources();
		
		// tasks overlay
		{
	        Overlay taskOverlays = null;
	        ImageOverlayItem taskOverlay = null;
	        
			if (task.getLat() != null && task.getLon() != null)
			{
				taskOverlays = new Overlay(mMapController);
				GeoPoint p = new GeoPoint(task.getLat(), task.getLon());
				
				taskOverlay = new ImageOverlayItem(p, task.getResIdForPin(), task.getGroupIcon(), getActivity());
				TaskBalloonItem balloonItem = new TaskBalloonItem(getActivity(), taskOverlay.getGeoPoint());
				balloonItem.setTaskInfo(task);
				
				taskOverlay.setBalloonItem(balloonItem);
				taskOverlays.addOverlayItem(taskOverlay);
				mOverlayManager.addOverlay(taskOverlays);
				
				mMapController.setPositionNoAnimationTo(taskOverlay.getGeoPoint());
			}
	    }
	}
	
	private void openFullMap() {
		// Any exception, such as no app handling the geo URI or a null mTaskItem, is printed and
		// otherwise ignored.
		try
		{
			if (mTaskItem.getLat() != null && mTaskItem.getLon() != null)
			{
			    // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale.
			    // %f prints six decimals, so latitude 55.75 and longitude 37.62 give
			    // geo:55.750000,37.620000.
			    String uri = String.format(Locale.ENGLISH, "geo:%f,%f", mTaskItem.getLat(), mTaskItem.getLon());
			    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
			    		Uri.parse(uri));
			    startActivity(intent);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
}
