/*
 * Shows a one-button dialog with the message from the arguments. The message appears either as a
 * plain AlertDialog message or, when the centre-align flag is set, inside a custom layout. The OK
 * button only dismisses the dialog.
 */
package com.evmedex.streetbee.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import ru.streetbee.app.R;

public class InfoDialog extends DialogFragment implements DialogInterface.OnClickListener {
	public final static String DIALOG_TITLE_KEY = "DIALOG_TITLE_KEY";
	public final static String DIALOG_MESSAGE_KEY = "DIALOG_MESSAGE_KEY";
	public final static String DIALOG_ALIGN_CENTER = "DIALOG_ALIGN_CENTER";
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog;
		String msg = getArguments().getString(DIALOG_MESSAGE_KEY);
		boolean alignCenter;
		// getBoolean yields false when the key is absent, and the catch also falls back to false
		// if reading the arguments fails.
		try {
			alignCenter = getArguments().getBoolean(DIALOG_ALIGN_CENTER);
		} catch (Exception e) {
			alignCenter = false;
		}
		
		// The centred variant puts the message into textView_text of fragment_info_dialog instead
		// of calling setMessage.
		if (alignCenter) {
			View child = 
					getActivity().getLayoutInflater()
					.inflate(R.layout.fragment_info_dialog, null);
			
			TextView tvText = (TextView) child.findViewById(R.id.textView_text);
			tvText.setText(msg);
			
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
				.setPositiveButton(R.string.dialog_ok_btn, this)
				.setView(child);

			dialog = adb.create();
		} else {
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
				.setMessage(msg)
				.setPositiveButton(R.string.dialog_ok_btn, this);

			dialog = adb.create();
		}
		
		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			dismiss();
			break;
		}		
	}
}
