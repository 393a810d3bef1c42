/*
 * Shows a free-text question and checks the typed text against the question's minimum and maximum
 * lengths when the page is validated or the user goes back. Empty text is stored as "" and counts
 * as answered only when the minimum is 0. Text outside the range shows a format dialog and is not
 * stored.
 */
package com.evmedex.streetbee.screens.qustionsform;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evmedex.streetbee.data.QuestionItem;
import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.screens.base.BaseFragment;
import com.evmedex.streetbee.screens.base.BaseQuestionFragment;
import com.evmedex.streetbee.utils.Const;
import com.evmedex.streetbee.utils.Utils;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import ru.streetbee.app.R;

public class QuestionTextFragment extends BaseQuestionFragment{

	private EditText etText;

	public static BaseFragment newInstance(QuestionItem qustionItem) {
		QuestionTextFragment f = new QuestionTextFragment();
		Bundle b = new Bundle();
		b.putSerializable("QUSTION_ITEM_KEY", qustionItem);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		
		initQustion();
		View view = inflater.inflate(R.layout.qustions_fragment_text, container, false);
		initImageTitle(view);

		TextView title = (TextView) view.findViewById(R.id.q_main_qustion_text);
		title.setText(Utils.toHtmlFormat(questionItem.getTitle()));
		title.setMovementMethod(LinkMovementMethod.getInstance());
		title.setLinksClickable(true);
		

		etText = (EditText) view.findViewById(R.id.edit_text_qustion_text);
		// The field is prefilled with the saved response text.
		etText.setText(questionItem.getUserResponse().text);

		if(getActivity() instanceof  BaseActivity) {
			((BaseActivity) getActivity()).sentScreenGoogleAnalytics("text_question");
		}

		return view;
	}

	/**
	 * Request code that the format dialog uses to address this fragment.
	 */
	private static final int INCORRECT_TEXT_FORMAT = 1;

	private void showIncorrectFormat(){
		SimpleDialogFragment.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
		.setMessage(R.string.qustion_number_incorrect_format)
		.setNegativeButtonText(R.string.dialog_ok_btn)
		.setTargetFragment(this, INCORRECT_TEXT_FORMAT).show();
	}

	@Override
	public void onFragmentSelected() {

	}
	
	@Override
	public boolean isValidAanswers() {
		// Validation fails when the view has not been created yet.
		if(etText==null){
		 return false;
		}else{
			return saveTextData();
		}
	}
	
	/**
	 * Example: with min 5 and max 0, the cap becomes MAX_TEXT_SIZE, and "abc" (length 3) shows the
	 * dialog, returns false and leaves the stored text unchanged. Empty input returns true even
	 * when isAnswered ends up false.
	 */
	private boolean saveTextData(){
		String userText = etText.getText().toString();
		if (userText.isEmpty()) {
			questionItem.getUserResponse().text = "";
			if(questionItem.getMinStringLength() == 0){
				questionItem.getUserResponse().isAnswered = true;
			}else{
				questionItem.getUserResponse().isAnswered = false;
			}
		} else {
			// A maximum of 0 means no limit was set, so a cap of MAX_TEXT_SIZE characters is used instead.
			int maxLength = questionItem.getMaxStringLength() == 0 ? Const.MAX_TEXT_SIZE : questionItem.getMaxStringLength();
			if (userText.length()<=maxLength && userText.length()>= questionItem.getMinStringLength()) {
				questionItem.getUserResponse().text = userText;
				questionItem.getUserResponse().isAnswered = true;
			}else if(userText.length()>maxLength){
				showIncorrectFormat();
				return false;
			}else if(userText.length()< questionItem.getMinStringLength()){
				showIncorrectFormat();
				return false;
			}
			return true;
		}
		return true;
	}
	
	@Override
	public void onBackPressed() {
		try{
			// Going back runs the same check, so the format dialog can still appear; exceptions
			// are ignored.
			saveTextData();
		}catch(Exception e){}
	}

}
