/*
 * Shows a five-page tour that a tap or the button can finish early, run as an activity. A
 * ViewPager shows one TourImageFragment per page, each given the drawable from getImageById. Page
 * changes update the progress image and the button text through selectScreen. A single tap moves
 * to the next page, and the button finishes the activity. The screen view is reported to Google
 * Analytics once, at creation.
 */
package com.evmedex.streetbee.screens.general;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.evmedex.streetbee.StreetBeeApplication;
import com.evmedex.streetbee.utils.Log;
import com.evmedex.streetbee.utils.Utils;

import ru.streetbee.app.R;

public class TourFragment extends FragmentActivity implements View.OnClickListener {

	/**
	 * Bounds the adapter count, the tap advance and the last-page check; the image switches cover
	 * positions 0 to 4 to match.
	 */
	static final int PAGE_COUNT = 5;
	static final String TAG = "myLogs";

	Button btExit;
	ImageView ivProgress;
	ViewPager pager;
	PagerAdapter pagerAdapter;
	
	@Override
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tour_fragment);

		if (android.os.Build.VERSION.SDK_INT > 10) {
		}
		Utils.setEnableSliding(true);
		btExit = (Button) findViewById(R.id.button_tour_skip);
		ivProgress = (ImageView) findViewById(R.id.image_view_tour_progress);
		btExit.setOnClickListener(this);

		// ViewPager data
		pager = (ViewPager) findViewById(R.id.pager_tour);
		// FragmentPagerAdapter calls getItem only when a page's fragment does not yet exist in the
		// fragment manager.
		pagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);

		// slecting event
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				Log.d(TAG, "onPageSelected, position = " + position);
				// Called only on page changes, so the first page's progress image and button text
				// come from the layout.
				selectScreen(position);

			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		// GestureDetector for taps
		final GestureDetectorCompat tapGestureDetector = new GestureDetectorCompat(this,new TapGestureListener()); 
		pager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, final MotionEvent event) {
				// The detector only watches events; returning false leaves swipes to the pager.
				tapGestureDetector.onTouchEvent(event);
				return false;
			}
		});	
		
		sentScreenGoogleAnalytics("tour");
	}

	// tap for viewpager
	class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {

			// Example: on index 3 a tap moves to 4; on index 4 the target 5 is not below
			// PAGE_COUNT, so nothing moves.
			int position = pager.getCurrentItem() + 1;
			if (position<PAGE_COUNT){
				pager.setCurrentItem(position,true);
			}
			return false;
		}
	}
	
	// change button text and progress image
	private void selectScreen(int position) {
		ivProgress.setImageResource(getImageProgressById(position));
		// The last page, index 4, turns the skip label into the completion label; the button still
		// just finishes.
		if (position == (PAGE_COUNT - 1)) {
			btExit.setText(getString(R.string.tour_complite));
		} else {
			btExit.setText(getString(R.string.tour_skip));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_tour_skip:
			finish();
			break;
		}

	}

	private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
		public MyFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return TourImageFragment.newInstance(getImageById(position));
		}

		@Override
		public int getCount() {
			return PAGE_COUNT;
		}
	}

	public int getImageById(int position) {
		// Positions outside 0 to 4 fall through the switch and return 0.
		int imageSrcRes = 0;
		switch (position) {
		case 0:
			imageSrcRes = R.drawable.tour1;
			break;
		case 1:
			imageSrcRes = R.drawable.tour2;
			break;
		case 2:
			imageSrcRes = R.drawable.tour3;
			break;
		case 3:
			imageSrcRes = R.drawable.tour4;
			break;
		case 4:
			imageSrcRes = R.drawable.tour5;
			break;
		}
		return imageSrcRes;
	}

	public int getImageProgressById(int position) {
		int imageSrcRes = 0;
		switch (position) {
		case 0:
			imageSrcRes = R.drawable.pagecontrol1;
			break;
		case 1:
			imageSrcRes = R.drawable.pagecontrol2;
			break;
		case 2:
			imageSrcRes = R.drawable.pagecontrol3;
			break;
		case 3:
			imageSrcRes = R.drawable.pagecontrol4;
			break;
		case 4:
			imageSrcRes = R.drawable.pagecontrol5;
			break;
		}
		return imageSrcRes;
	}
	
	// GA
    public void sentScreenGoogleAnalytics(String screenName) {
		// Google Analytics
		Tracker t = ((StreetBeeApplication)getApplication()).getTracker(
				StreetBeeApplication.TrackerName.APP_TRACKER);
		// The tracker keeps the screen name after this call, so the AppView hit sent next is
		// reported under it.
		t.setScreenName(screenName);
		t.send(new HitBuilders.AppViewBuilder().build());
	}
}
