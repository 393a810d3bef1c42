package com.evmedex.streetbee.screens.base;

import android.support.v4.app.ListFragment;

import com.evmedex.streetbee.screens.BaseActivity;

public class ListFragmentX extends ListFragment {

	@Override
	public void onResume() {
		// Same tab bar message NAV_BAR_SHOW as FragmentX, for list screens.
		super.onResume();
		// NAV_BAR_SHOW is handled by the tab bar handler
		BaseActivity.hTabControl.sendEmptyMessage(BaseActivity.NAV_BAR_SHOW);
	}
}
