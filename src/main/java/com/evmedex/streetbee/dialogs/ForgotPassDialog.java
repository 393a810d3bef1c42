/*
 * Shows a dialog that asks for an email and sends a password-reset request with it. The positive
 * button either warns about an empty field or starts a ForgotPasswordRequest with this dialog as
 * its listener. The request's result is passed on to the target fragment, which must implement
 * ForgotPassDialogListener. The negative button closes the dialog.
 */
package com.evmedex.streetbee.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evmedex.streetbee.utils.Utils;
import com.evmedex.streetbee.webapi.ForgotPasswordRequest;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;

import ru.streetbee.app.R;

public class ForgotPassDialog extends DialogFragment implements DialogInterface.OnClickListener,
	ForgotPasswordRequest.ForgotPasswordListener, ISimpleDialogListener {
	public interface ForgotPassDialogListener {
		public void onPasswordRestored(boolean success, String error);
	}
	
	ForgotPasswordRequest request;
	EditText etEmail;
	
	private static final int INFORM_DIALOG = 12;
	
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog;
		View view = getActivity().getLayoutInflater().
				inflate(R.layout.dialog_forgot_pass, null);

		etEmail = (EditText) view.findViewById(R.id.edit_text_forgot_pass_email);
		etEmail.requestFocus();
		// The keyboard is shown right away, and the soft input state set on the window below keeps
		// it visible when the dialog appears.
		Utils.showKeyBoard(getActivity(), etEmail);

		TextView tvTitle = (TextView) view.findViewById(R.id.text_view_forogot_pass_title);
		if (Build.VERSION.SDK_INT < 11) {
			tvTitle.setTextColor(getResources().getColor(R.color.white));
			etEmail.setTextColor(getResources().getColor(R.color.white));
		}

		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
			.setView(view)
			.setTitle(getString(R.string.forgot_pass_dialog_title))
			.setPositiveButton(R.string.forgot_pass_dialog_ok, this)
			.setNegativeButton(R.string.forgot_pass_dialog_no, this);
		
		dialog = adb.create();
		
		final Window window = dialog.getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		return dialog;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case  DialogInterface.BUTTON_POSITIVE:
			// An empty field shows an OK notice instead of sending a request.
			if (etEmail.getText().toString().length() == 0) {
				Utils.showOkDialog(R.string.reg_empty_pass_login, 
						this,
						getActivity().getSupportFragmentManager());
			} else {
				// Each click creates a new request and replaces the field's reference to any
				// earlier one.
				request = new ForgotPasswordRequest(getActivity());
				request.setListener(this);
				request.execute(etEmail.getText().toString());
			}
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			dismiss();
			break;
		}
	}

	/**
	 * Forwards the request result unchanged. The cast throws ClassCastException if the target
	 * fragment does not implement ForgotPassDialogListener.
	 */
	@Override
	public void forgotPasswordCompleted(Boolean success, String error) {
		((ForgotPassDialogListener)getTargetFragment()).onPasswordRestored(success, error);
	}

	/**
	 * Only a confirmation that carries INFORM_DIALOG closes this dialog; any other request code is
	 * ignored.
	 */
	@Override
	public void onPositiveButtonClicked(int requestCode) {
		if (requestCode == INFORM_DIALOG)
			dismiss();
	}

	/**
	 * Negative answers from simple dialogs need no action here.
	 */
	@Override
	public void onNegativeButtonClicked(int requestCode) {
	}
}
