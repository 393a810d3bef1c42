/*
 * Animates a horizontal 0 to 100 progress dialog toward a target value one step per Handler
 * message, so the bar glides instead of jumping. Callers raise the target with increment or
 * dismiss, and each call posts a message. dispatchMessage then advances the bar and reschedules
 * itself until it meets the target, and reaching 100 closes the dialog and notifies the listener.
 */
package com.evmedex.streetbee.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.evmedex.streetbee.utils.Utils;

public class AnimatedProgressDialog extends Handler {
	public interface IOnProgressDialogDismiss {
		public void onDialogDismiss();
	}

	protected ProgressDialog mDialog;
	protected int mCurrentSize;
	protected int mAdditionalSize = 0;
	protected int mAdditionalCurrentSize;
	protected int mStartSize = 0;
	protected IOnProgressDialogDismiss mListener;

	public AnimatedProgressDialog(Activity activity,
			IOnProgressDialogDismiss listener) {
		mDialog = Utils.getProgressDialog(activity);
		mDialog.setIndeterminate(false);
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setMax(100);
		mDialog.setCancelable(false);
		
		// setProgressNumberFormat may be missing on older platforms
		try {
			mDialog.setProgressNumberFormat(null);
		} catch (NoSuchMethodError err) {
			err.printStackTrace();
		}
		
		mListener = listener;
	}

	/**
	 * Setting the target to 100 makes the bar animate to full before it closes and notifies the
	 * listener; forceDismiss closes at once without notifying.
	 */
	public void dismiss() {
		mCurrentSize = 100;
		sendEmptyMessage(0);
	}

	public void show() {
		mDialog.show();
	}

	/**
	 * Records the current target as the start, so later increments fill only the remaining range;
	 * a size of 0 keeps plain one-step increments.
	 */
	public void setAdditionalSize(Integer size) {
		mAdditionalSize = size;
		mStartSize = mCurrentSize;
	}

	/**
	 * Otherwise the count is spread over the rest of the range: with start 40 and size 6, the
	 * third call gives 40 + 60 * 3 / 6 = 70.
	 */
	public void increment() {
		if (mAdditionalSize == 0) {
			mCurrentSize++;
		} else {
			mAdditionalCurrentSize++;
			mCurrentSize = mStartSize + (100 - mStartSize)
					* mAdditionalCurrentSize / mAdditionalSize;
		}
		sendEmptyMessage(0);
	}

	/**
	 * Pending messages are cleared first, so only one step chain runs. The delay shrinks as the
	 * gap grows, with the gap capped at 10: a gap of 1 waits 145 ms and a gap of 10 waits 10 ms.
	 */
	@Override
	public void dispatchMessage(Message msg) {
		removeCallbacksAndMessages(null);
		int progress = mDialog.getProgress();

		if (progress == 100) {
			mDialog.dismiss();
			mListener.onDialogDismiss();
		} else if (progress < mCurrentSize) {
			mDialog.incrementProgressBy(1);
			int gap = mCurrentSize - progress;
			sendEmptyMessageDelayed(0,
					150 - 150 / (11 - (gap > 10 ? 10 : gap)) + 10);
		}
	}

	public void forceDismiss() {
		mDialog.dismiss();
	}
}
