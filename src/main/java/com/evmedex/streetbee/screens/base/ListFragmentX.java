package com.evmedex.streetbee.screens.base;

import android.support.v4.app.ListFragment;

import com.evmedex.streetbee.screens.BaseActivity;

public class ListFragmentX extends ListFragment {

	@Override
	public void onResume() {
		// Same tab bar message 12 as FragmentX, for list screens.
		super.onResume();
		// message 12 is handled by the tab bar handler
		BaseActivity.hTabControl.sendEmptyMessage(12);
	}
}
