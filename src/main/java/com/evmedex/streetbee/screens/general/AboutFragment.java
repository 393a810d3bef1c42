/*
 * Static about screen: onCreateView enables sliding, fills the about text and a version line
 * prefixed with "v. " from UpdateManager, and reports the screen to analytics.
 */
package com.evmedex.streetbee.screens.general;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evmedex.streetbee.customviews.TextViewEx;
import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.screens.base.BaseFragment;
import com.evmedex.streetbee.utils.UpdateManager;
import com.evmedex.streetbee.utils.Utils;

import ru.streetbee.app.R;

public class AboutFragment extends BaseFragment {

	TextViewEx tvAbout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Utils.setEnableSliding(true);
		View root = inflater.inflate(R.layout.about_fragment, null);

		tvAbout = (TextViewEx) root.findViewById(R.id.text_view_about);
		tvAbout.setText(getString(R.string.about_text), true);

		TextViewEx tvVersion = (TextViewEx) root.findViewById(R.id.text_view_version);
		tvVersion.setText("v. " + UpdateManager.getVersion(getActivity()));

		// The analytics call is made only when the host activity is a BaseActivity; any other host
		// skips it and the view is still returned.
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).sentScreenGoogleAnalytics("about_screen");
		}

		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onBackPressed() {
		
		
	}

}
