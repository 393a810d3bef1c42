package com.evmedex.streetbee;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.evmedex.streetbee.screens.general.TourFragment;
import com.evmedex.streetbee.utils.Const;
import com.evmedex.streetbee.utils.DeviceCapabilities;
import com.evmedex.streetbee.utils.Log;
import com.evmedex.streetbee.utils.Utils;
import com.evmedex.streetbee.webapi.RequestQueue;
import com.evmedex.streetbee.webapi.SetCapabilitiesRequest;

import java.io.File;

import ru.streetbee.app.R;

public class SplashScreen extends Activity {

	final static int TOUR_CODE = 101;

	private Handler handler;
	private Runnable runnable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ru.streetbee.app.R.layout.activity_splash_screen);
		// Called for its side effect of creating the shared request queue with the application
		// context before any request is sent.
		RequestQueue.getInstance(getApplicationContext());
		Log.d("Device capabilities", DeviceCapabilities.printDeviceInfo(getBaseContext()));
		handler = new Handler();
		runnable = new Runnable() {

			@Override
			public void run() {
				startMainMenu();
				finish();
			}
		};
		sentScreenGoogleAnalytics("splash_screen");
		new SetCapabilitiesRequest(getApplicationContext()).execute();
		// Cleanup runs off the main thread on every launch, in parallel with the capabilities
		// request.
		new Remover().execute();
	}

	@Override
	protected void onStart() {
		// Flurry sessions are only started and ended by hand below API 14.
		if (Build.VERSION.SDK_INT < 14) {
			FlurryAgent.onStartSession(this);
		}
		super.onStart();
		// Opens the main menu after one second; onStop removes the callback, so leaving the splash
		// early cancels the jump.
		handler.postDelayed(runnable, 1000);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (Build.VERSION.SDK_INT < 14) {
			FlurryAgent.onEndSession(this);
		}
		// Must match the post in onStart, or the runnable would start the menu after the activity
		// has stopped.
		handler.removeCallbacks(runnable);
	}

	private void startMainMenu() {
		Intent i = new Intent(this, StartMenuActivity.class);
		startActivity(i);
	}

	private void startTour() {
		Intent i = new Intent(this, TourFragment.class);
		startActivityForResult(i, TOUR_CODE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(ru.streetbee.app.R.menu.splash_screen, menu);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Opens the main menu when the tour returns, whatever its result code.
		if (requestCode == TOUR_CODE) {
			startMainMenu();
		}
	}

	/**
	 * @param name
	 *            screen name
	 */
	public void sentScreenGoogleAnalytics(String name) {
		// Get tracker.
		Tracker t = ((StreetBeeApplication) getApplication()).getTracker(StreetBeeApplication.TrackerName.APP_TRACKER);
		// Set screen name.
		t.setScreenName(name);
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * Deletes question files older than two weeks and everything in the old
	 * storage folder except the media folder.
	 */
	private class Remover extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			File dirMedia = new File(Environment.getExternalStorageDirectory(), "/streetbee/media/");
			File dir = new File(Environment.getExternalStorageDirectory(), "/.streetbee/questions/");
			File[] files = dir.listFiles();
			// listFiles() returns null on an I/O error or without access, even after the
			// exists/isDirectory check; then there is nothing to clean.
			if (dir.exists() && dir.isDirectory() && files != null) {
				for (File file : files) {
					// Age limit is FILES_LIFETIME, 14 days in milliseconds.
					if (file.isFile() && System.currentTimeMillis() - file.lastModified() > Const.FILES_LIFETIME) {
						android.util.Log.v("Remover", "file " + file.getName());
						file.delete();
					}
				}
			}
			File oldDir = new File(Environment.getExternalStorageDirectory(), "/streetbee/");
			File[] oldFiles = oldDir.listFiles();
			if (oldDir.exists() && oldFiles != null) {
				// Deletes everything under the old folder except the media folder, matched by
				// absolute path; a plain file of that name lists as null and is kept.
				for (File f : oldFiles) {
					if (!f.getAbsolutePath().equals(dirMedia.getAbsolutePath())) {
						Utils.deleteRec(f);
					}
				}
			}
			return null;
		}

	}

}
