/*
 * Shows a yes or no dialog whose title, message and button labels come from the arguments. The
 * user's choice is reported to the target fragment through WarningDialogListener before the dialog
 * dismisses.
 */
package com.evmedex.streetbee.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.streetbee.app.R;

public class WarningDialog extends DialogFragment implements DialogInterface.OnClickListener {
	public final static String DIALOG_TITLE_KEY = "DIALOG_TITLE_KEY";
	public final static String DIALOG_MESSAGE_KEY = "DIALOG_MESSAGE_KEY";
	public final static String DIALOG_OK_BUTTON_KEY = "DIALOG_OK_BUTTON_KEY";
	public final static String DIALOG_NO_BUTTON_KEY = "DIALOG_NO_BUTTON_KEY";
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog;
		String msg = getArguments().getString(DIALOG_MESSAGE_KEY);
		String title = getArguments().getString(DIALOG_TITLE_KEY);
		// When a button key is missing, the label falls back to the default accept or negative
		// string resource, so callers may pass only the title and message.
		int okButton = getArguments().getInt(DIALOG_OK_BUTTON_KEY, R.string.dialog_accept_btn);
		int noButton = getArguments().getInt(DIALOG_NO_BUTTON_KEY, R.string.dialog_negative_btn);
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
				.setMessage(msg)
				.setTitle(title)
				.setPositiveButton(okButton, this)
				.setNegativeButton(noButton, this);
		dialog = adb.create();
		return dialog;
	}

	/**
	 * The target fragment must implement WarningDialogListener or the cast throws. The listener is
	 * called before dismiss(), while the dialog is still attached.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			((WarningDialogListener)getTargetFragment()).onPositiveClick();
			dismiss();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			((WarningDialogListener)getTargetFragment()).onNegativeClick();
			dismiss();
			break;
		}
	}
	
	public interface WarningDialogListener {
		void onPositiveClick();
		void onNegativeClick();
	}
}
