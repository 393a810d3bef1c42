package com.evmedex.streetbee.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.evmedex.streetbee.utils.Utils;

import ru.streetbee.app.R;

/**
 * Asks for the email a social login needs to register. The answer goes to the target fragment,
 * which must implement EmailDialogListener: OK with an email confirms it, OK on an empty field or
 * cancel reports that no email was given.
 */
public class EmailDialog extends DialogFragment implements DialogInterface.OnClickListener {
    public interface EmailDialogListener {
        public void onEmailConfirmed(String email);

        public void onEmailNotConfirmed();
    }

    EditText etEmail;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_email, null);

        etEmail = (EditText) view.findViewById(R.id.edit_text_email_dialog_email);
        etEmail.requestFocus();
        // Focus and keyboard come at once so the user can type straight away.
        Utils.showKeyBoard(getActivity(), etEmail);

        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(getString(R.string.email_dialog_title))
                .setPositiveButton(R.string.dialog_ok_btn, this)
                .setNegativeButton(R.string.dialog_negative_btn, this)
                .create();
        // The window shows the keyboard itself when it gains focus, since the dialog window does
        // not exist yet when the field is focused above.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The target fragment must be set before showing and must implement the listener.
        // Otherwise this cast or the call below throws.
        EmailDialogListener listener = (EmailDialogListener) getTargetFragment();
        // Trimmed, so an email of only spaces counts as none.
        String email = etEmail.getText().toString().trim();
        dismiss();
        // The negative button, or OK with an empty field, both report that no email was given.
        if (which == DialogInterface.BUTTON_POSITIVE && !email.isEmpty()) {
            listener.onEmailConfirmed(email);
        } else {
            listener.onEmailNotConfirmed();
        }
    }
}
