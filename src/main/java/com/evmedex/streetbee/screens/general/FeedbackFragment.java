/*
 * Feedback form. onCreateView prefills the email for a logged-in user and prepares
 * SendFeedbackRequest. send validates both fields in a fixed order before executing the request.
 * loadingCompleted clears the form on success, or shows a no-internet or error dialog on failure.
 */
package com.evmedex.streetbee.screens.general;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.screens.base.BaseFragment;
import com.evmedex.streetbee.utils.Utils;
import com.evmedex.streetbee.webapi.SendFeedbackRequest;

import ru.streetbee.app.R;

public class FeedbackFragment extends BaseFragment implements View.OnClickListener,
		SendFeedbackRequest.SendFeedbackListener {

	SendFeedbackRequest request;

	EditText etEmail;
	EditText etText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Utils.setEnableSliding(true);
		View root = inflater.inflate(R.layout.feedback_fragment, null);

		root.findViewById(R.id.button_feedback_send).setOnClickListener(this);
		etEmail = (EditText) root.findViewById(R.id.edit_text_feedback_email);
		etText = (EditText) root.findViewById(R.id.edit_text_feedback_message);

		// Only a logged-in user's email is filled in; otherwise the field keeps its laid-out
		// content.
		if (s.getUser().getIsLogged()) {
			etEmail.setText(s.getUser().getEmail());
		}

		request = new SendFeedbackRequest(getActivity(), root);
		request.setListener(FeedbackFragment.this);

		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).sentScreenGoogleAnalytics("feedbacks_screen");
		}

		return root;
	}

	@Override
	public void loadingCompleted(boolean isSuccess, String error) {
		if (isSuccess) {
			// Both fields are cleared before the success dialog, so a second tap on send is
			// stopped by the empty-field checks instead of sending again.
			etEmail.setText("");
			etText.setText("");

			Utils.showOkDialog(R.string.feedback_success, FeedbackFragment.this, getActivity()
					.getSupportFragmentManager());
		} else if (!Utils.isOnLine(getActivity())) {
			Utils.showNoInternetDialog(getActivity(), getActivity().getSupportFragmentManager());
		} else {
			Utils.showOkDialog(error, FeedbackFragment.this, getActivity().getSupportFragmentManager());
		}
	}

	private void send() {
		String email = etEmail.getText().toString();
		String text = etText.getText().toString();

		// Checks run in order and only the first failing one is shown: ("", "") gives the combined
		// message, ("", "hi") the empty-email one, ("x", "") the empty-message one; the email
		// format is checked only after both fields are non-empty.
		if (email.length() == 0 && text.length() == 0) {
			Utils.showOkDialog(R.string.feedback_empty_email_and_msg, FeedbackFragment.this, getActivity()
					.getSupportFragmentManager());
		} else if (email.length() == 0) {
			Utils.showOkDialog(R.string.feedback_empty_email, FeedbackFragment.this, getActivity()
					.getSupportFragmentManager());
		} else if (text.length() == 0) {
			Utils.showOkDialog(R.string.feedback_empty_message, FeedbackFragment.this, getActivity()
					.getSupportFragmentManager());
		} else if (!Utils.isValidEmail(email)) {
			Utils.showOkDialog(R.string.feedback_wrong_email, FeedbackFragment.this, getActivity()
					.getSupportFragmentManager());
		} else {
			request.execute(email, text);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_feedback_send:
			send();
			break;

		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		
		
	}
}
