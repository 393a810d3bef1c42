/*
 * Hides the activity's navigation bar in sticky immersive mode. The same flags are reapplied
 * whenever system UI visibility changes, so the bar hides again after it is revealed.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.View;

public class NavigateMenuHelper {

	public static void hideNavigateionMenu(final Activity context) {

		final View decorView = context.getWindow().getDecorView();
		final int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

		decorView.setSystemUiVisibility(uiOptions);
		decorView
				.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

					@Override
					public void onSystemUiVisibilityChange(int flags) {

						decorView.setSystemUiVisibility(uiOptions);
					}
				});

	}
}
