/*
 * Base for the app's screens. onCreate fetches the shared Storage into s, so subclasses can use it
 * from onCreateView on. Each resume hides the sliding navigation menu and each stop hides the soft
 * keyboard. setNextAction hands an Action to the question pager by posting a message to its static
 * handler. The page-number and end-of-question fields are plain per-fragment state, defaulting to
 * 0, 0 and false, that callers set and read back.
 */
package com.evmedex.streetbee.screens.base;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;

import com.jeremyfeinstein.slidingmenu.lib.NavigateMenuHelper;
import com.evmedex.streetbee.data.Action;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.screens.qustionsform.QuestionsPagerFragment;
import com.evmedex.streetbee.utils.Utils;

public abstract class BaseFragment extends Fragment {
	public Storage s = null;
	public boolean shouldUpdate = true;
	public static final String KEY_POSITION = "KEY_POSITION";

	private int nextPageNumber = 0;
	private int prevPageNumber = 0;

	private boolean isEndQustion = false;

	public abstract void onBackPressed();

	@Override
	public void onStop() {
		super.onStop();
		Utils.hideKeyBoard(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		NavigateMenuHelper.hideNavigateionMenu(getActivity());
	}

	// *************************************************************************
	public void setNextAction(Action action) {
		// sendMessage only queues the message, so the pager's handler acts on the Action later on
		// its looper thread, not within this call.
		Message msg = new Message();
		// What SET_NEXT_ACTION means is decided by the handler in QuestionsPagerFragment; the
		// Action travels in obj.
		msg.what = QuestionsPagerFragment.SET_NEXT_ACTION;
		msg.obj = action;
		QuestionsPagerFragment.hButtonsControl.sendMessage(msg);
	}

	// *************************************************************************
	public boolean isEndQustion() {
		return isEndQustion;
	}

	// *************************************************************************
	public void setEndQustion(boolean isEndQustion) {
		this.isEndQustion = isEndQustion;
	}

	// *************************************************************************
	public int getNextPageNumber() {
		return nextPageNumber;
	}

	// *************************************************************************
	public void setNextPageNumber(int num) {
		this.nextPageNumber = num;
	}

	// *************************************************************************
	public int getPrevPageNumber() {
		return prevPageNumber;
	}

	// *************************************************************************
	public void setPrevPageNumber(int num) {
		this.prevPageNumber = num;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getActivity() is used here, so s is filled only once the fragment is attached; before
		// onCreate it is still null.
		s = Storage.getInstance(getActivity());
	}

}
