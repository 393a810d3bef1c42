package com.evmedex.streetbee.screens.base;

import android.support.v4.app.Fragment;

import com.evmedex.streetbee.screens.BaseActivity;

public class FragmentX extends Fragment {

	@Override
	public void onResume() {
		// Message 12 is handled by the tab bar handler on every resume.
		super.onResume();
		// message 12 is handled by the tab bar handler
		BaseActivity.hTabControl.sendEmptyMessage(12);
	}

}
