package com.evmedex.streetbee.screens.base;

import android.support.v4.app.Fragment;

import com.evmedex.streetbee.screens.BaseActivity;

public class FragmentX extends Fragment {

	@Override
	public void onResume() {
		// NAV_BAR_SHOW is handled by the tab bar handler on every resume.
		super.onResume();
		// NAV_BAR_SHOW is handled by the tab bar handler
		BaseActivity.hTabControl.sendEmptyMessage(BaseActivity.NAV_BAR_SHOW);
	}

}
