/*
 * A question page that records a map position, taken either from the device's last known location
 * (auto mode) or from a draggable pin that the user moves or taps into place. In auto mode a
 * Handler checks once a second until a location is known, then shows the map with a marker. If
 * none arrives within the waiting budget, a dialog appears, and its OK button restarts the wait.
 * The switch and delete buttons show or hide the map, and delete also clears the stored point.
 * isValidAanswers and onBackPressed copy the chosen point into the question's user response.
 * Polling starts in onCreateView or onStart, and onStop drops every pending message.
 */
package com.evmedex.streetbee.screens.qustionsform;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmedex.streetbee.customviews.SwitchButton;
import com.evmedex.streetbee.data.QuestionItem;
import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.screens.base.BaseFragment;
import com.evmedex.streetbee.screens.base.BaseQuestionFragment;
import com.evmedex.streetbee.screens.tasks.map.GroupBalloonItem;
import com.evmedex.streetbee.utils.Log;
import com.evmedex.streetbee.utils.Utils;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import ru.streetbee.app.R;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.OverlayManager;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.drag.DragAndDropItem;
import ru.yandex.yandexmapkit.overlay.drag.DragAndDropOverlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class QuestionLocationFragment extends BaseQuestionFragment implements View.OnClickListener, ISimpleDialogListener {
	/**
	 * Request code set as the dialog's target code, so onPositiveButtonClicked can tell this
	 * dialog's OK apart from others.
	 */
	private final static int NO_LOCATION_DIALOG = 2412;
	
	private MapView mapView;
	private MapController mMapController ;
	private OverlayManager mOverlayManager;
	private ProgressBar pb;
	private DragAndDropItem dragItem;
	private SwitchButton sbLocation;
	private FrameLayout flMapContainer;
	private Button bDelete;
	/**
	 * Where the manual pin is placed and the map centred: the last location read through s, or a
	 * previously stored answer in manual mode.
	 */
	private GeoPoint startPosition;
	private Handler hLocation;
	/**
	 * UPDATE and START are message codes, DELAY is the gap between checks in ms, and WAITING_TIME
	 * is the total budget in ms. START posts UPDATE with arg1=6000 and arg2=1000. Each miss
	 * reposts with arg1 reduced by 1000, so checks run with arg1 at 6000, 5000, 4000, 3000, 2000
	 * and 1000. The last check gives 1000-1000=0, and the dialog shows about six seconds after
	 * START.
	 */
	private static final int UPDATE = 0, START=1, DELAY = 1000, WAITING_TIME = 6000;

	public QuestionLocationFragment() {
		
	}

	public static BaseFragment newInstance(QuestionItem qustionItem) {
		QuestionLocationFragment fragment = new QuestionLocationFragment();
		Bundle args = new Bundle();
		args.putSerializable("QUSTION_ITEM_KEY", qustionItem);
		fragment.setArguments(args);
		return fragment;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		initQustion();
		View view = inflater.inflate(R.layout.qustions_fragment_location, container, false);
		initImageTitle(view);

		sbLocation = (SwitchButton) view.findViewById(R.id.switch_button_location);
		flMapContainer = (FrameLayout) view.findViewById(R.id.frame_layout_q_location);
		bDelete = (Button) view.findViewById(R.id.button_del_location);
		mapView = (MapView) view.findViewById(R.id.q_location_map);
		pb = (ProgressBar) view.findViewById(R.id.progress_bar);
		
		flMapContainer.setVisibility(View.INVISIBLE);
		pb.setVisibility(View.INVISIBLE);
		
		sbLocation.setOnClickListener( this);
		bDelete.setOnClickListener(this);

		TextView qustionTitle = (TextView) view.findViewById(R.id.q_main_qustion_text);
		qustionTitle.setText(Utils.toHtmlFormat(questionItem.getTitle()));
		qustionTitle.setMovementMethod(LinkMovementMethod.getInstance());
		qustionTitle.setLinksClickable(true);
		
		//Init map
		mMapController = mapView.getMapController();
		mOverlayManager = mMapController.getOverlayManager();
		mOverlayManager.getMyLocation().setVisible(false);
		startPosition = new GeoPoint(s.getUser().getLastLocation().getLatitude(), s.getUser().getLastLocation().getLongitude());
		
		// Created in onCreateView, so its messages run on the main thread and may touch the views
		// directly.
		hLocation = new Handler(){
			@Override
			public void handleMessage(android.os.Message msg) {
				switch(msg.what){
				case UPDATE:
					//check whether ui is visible or not to void handler leak
					if(isVisible()){
						// Once a location is known: stop the spinner, mark the answer on, show the
						// map, add a marker and centre the map there.
						if(s.getUser().isLocationDefined()){
							pb.setVisibility(View.INVISIBLE);
							sbLocation.setChecked(true);
							flMapContainer.setVisibility(View.VISIBLE);
							showUserLocationPin();
							mMapController.setPositionNoAnimationTo(new GeoPoint(s.getUser().getLastLocation().getLatitude(), 
																				 s.getUser().getLastLocation().getLongitude()));
						}else{
							// arg1 is the remaining budget and arg2 the step; when one more step
							// would use it up, the dialog is shown instead of another check.
							if(msg.arg1 - msg.arg2 <= 0)
								showNoLocationDialog();
							else{
								Message m = hLocation.obtainMessage(UPDATE, msg.arg1 - msg.arg2, msg.arg2);
								hLocation.sendMessageDelayed(m, DELAY);
							}
						}
					} 
					break;
				case START:
					// Starts a fresh budget each time, so a START after the dialog or after delete
					// allows the full wait again.
					Message m = hLocation.obtainMessage(UPDATE, WAITING_TIME, DELAY);
					hLocation.sendMessageDelayed(m, DELAY);
					break;
				}
			};
		};
		// device's location determined after few seconds  
		if (questionItem.isAuto()) {
			// The switch stays off and the spinner runs until the Handler finds a location.
			sbLocation.setChecked(false);
			pb.setVisibility(View.VISIBLE);
			hLocation.sendEmptyMessage(START);
		}else{
			//init data
			if (questionItem.getUserResponse().getLocation() != null) {
				// A stored manual answer takes the place of the device position, and the map opens
				// already marked as answered.
				startPosition = questionItem.getUserResponse().getLocation();
				//init ui
				flMapContainer.setVisibility(View.VISIBLE);
				sbLocation.setChecked(true);
				
			} 
			//manual pin
			showDragObject();
			mMapController.setPositionNoAnimationTo(startPosition);
		}
		
		if(getActivity() instanceof BaseActivity)((BaseActivity)getActivity()).sentScreenGoogleAnalytics("location_question");

		return view;
	}

	@Override
	public void onStart() {
		s.onStart();
		//try get a location
		if(questionItem.isAuto() && !sbLocation.isChecked() && !hLocation.hasMessages(START) && !hLocation.hasMessages(UPDATE)){
			hLocation.sendEmptyMessage(START);
		}
		super.onStart();
	}
	
	@Override
	public void onStop() {
		// A null token removes every pending message, so no check touches the views after stop;
		// onStart restarts the wait if needed.
		hLocation.removeCallbacksAndMessages(null);
		s.onStop();
		super.onStop();
	}
	
	public void showNoLocationDialog(){
		// Not cancelable, so the wait is resumed only through the OK button, which reaches
		// onPositiveButtonClicked through the target fragment and request code.
		SimpleDialogFragment.createBuilder(
				getActivity(),
				getActivity().getSupportFragmentManager()).
				setTargetFragment(this,NO_LOCATION_DIALOG).
				setMessage(R.string.dialog_no_location_text).
				setTitle(R.string.dialog_information_title).
				setCancelable(false).
				setPositiveButtonText(R.string.dialog_ok_btn).
				show();
	}
	
	public void showUserLocationPin(){

		Resources res = getResources();
        Overlay overlay = new Overlay(mMapController);

        Double lat = s.getUser().getLastLocation().getLatitude();
        Double lng = s.getUser().getLastLocation().getLongitude();
        
        OverlayItem taskOverlay = new OverlayItem(new GeoPoint(lat, lng), res.getDrawable(R.drawable.user_location));
        
        GroupBalloonItem ballon = new GroupBalloonItem(getActivity(), taskOverlay.getGeoPoint());
		String text = getString(R.string.map_user_location);
        ballon.setTitleText(text);
        taskOverlay.setBalloonItem(ballon);
		overlay.addOverlayItem(taskOverlay);
		mOverlayManager.addOverlay(overlay);
	}
	
	public void showDragObject(){
		Resources res = getResources();
		float density = getResources().getDisplayMetrics().density;
		// The pin offset is given in dp and turned into pixels; at density 2 it becomes -14 and 40
		// px.
		int offsetX = (int)(-7 *density);
		int offsetY = (int)(20 *density);
        CustomOverlay overlay = new CustomOverlay(mMapController);
        dragItem = new DragAndDropItem(startPosition, res.getDrawable(R.drawable.map_pin_new));
        // custom offset
        dragItem.setOffsetX(offsetX);
        dragItem.setOffsetY(offsetY);
        dragItem.setDragable(true);
        // add drag item to overlay. It's needed to allow overlay to handle touch events
        overlay.addOverlayItem(dragItem);
		mOverlayManager.addOverlay(overlay);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.switch_button_location:
				// This only turns the answer on; turning it off goes through the delete button.
				flMapContainer.setVisibility(View.VISIBLE);
				sbLocation.setChecked(true);
				break;
				
			case R.id.button_del_location:
				flMapContainer.setVisibility(View.INVISIBLE);
				sbLocation.setChecked(false);
				// set default
				questionItem.getUserResponse().setLocation(null);
				// Only auto mode waits for the device position again; a manual pin stays cleared.
				if (questionItem.isAuto()) {
					pb.setVisibility(View.VISIBLE);
					hLocation.sendEmptyMessage(START);
				}
				break;
		}
		
	}

	@Override
	public void onPositiveButtonClicked(int requestCode) {
		if(requestCode == NO_LOCATION_DIALOG) hLocation.sendEmptyMessage(START);
		
	}

	@Override
	public void onNegativeButtonClicked(int requestCode) {
		// do nothing
	}
	
	@Override
	public void onFragmentSelected() {}

	@Override
	public boolean isValidAanswers() {
		// A null question gives false; otherwise saveLocationData runs and the page is accepted,
		// with isAnswered recording whether a point was chosen.
		return questionItem == null ? false : saveLocationData();
	}

	private boolean saveLocationData() {
		// Auto mode re-reads the last location at save time rather than using the point shown when
		// it was first found.
		if (questionItem.isAuto()) {
			if (sbLocation.isChecked()) {
					questionItem.getUserResponse().setLocation(new GeoPoint(s.getUser().getLastLocation().getLatitude(),
																			s.getUser().getLastLocation().getLongitude()));
					questionItem.getUserResponse().isAnswered = true;
			} else {
				questionItem.getUserResponse().isAnswered = false;
			}
		} else {
			// dragItem is set only by showDragObject, which runs only in manual mode; while it is
			// null, the stored response is left as it was.
			if (dragItem != null) {
				 if (sbLocation.isChecked()) {
					 questionItem.getUserResponse().setLocation(dragItem.getGeoPoint());
					 Log.d("Coordinats", "Type Draged Item GeoPoint [" + dragItem.getGeoPoint().getLat() + "," + dragItem.getGeoPoint().getLon() + "]");
				     questionItem.getUserResponse().isAnswered = true;
				 }else {
				       questionItem.getUserResponse().isAnswered = false;
				}
			}
		}
		s.saveTaskCache();
		return true;
	}

	@Override
	public void onBackPressed() {
		try{
		   // Leaving by back saves silently; any exception is dropped so leaving is not blocked.
		   saveLocationData();
		}catch (Exception x) {
			//do nothing
		}
	}
	
	private class CustomOverlay extends DragAndDropOverlay{

		public CustomOverlay(MapController mapController) {
			super(mapController);
		}
		
		@Override
		public boolean onSingleTapUp(float x, float y) {
			// A tap moves the pin to the map point under the finger, then the normal drag overlay
			// handling still runs.
			ScreenPoint screenPoint = new ScreenPoint(x,y);
			GeoPoint geoPoint = mMapController.getGeoPoint(screenPoint);
			dragItem.setGeoPoint(geoPoint);
			return super.onSingleTapUp(x, y);
		}
		
	}

}
