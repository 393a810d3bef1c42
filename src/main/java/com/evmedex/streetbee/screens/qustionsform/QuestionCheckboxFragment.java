/*
 * Shows a single checkbox question whose checked state picks the next action and is stored as the
 * user's answer. onCreateView restores the saved state. Every later change goes through
 * onCheckedChanged into updateUI, whether it comes from the box or from a tap on its label.
 * updateUI sets the action flag, picks the checked or unchecked action, sets a new response and
 * calls saveTaskCache.
 */
package com.evmedex.streetbee.screens.qustionsform;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.evmedex.streetbee.data.Action;
import com.evmedex.streetbee.data.Answer;
import com.evmedex.streetbee.data.QuestionItem;
import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.screens.base.BaseFragment;
import com.evmedex.streetbee.screens.base.BaseQuestionFragment;
import com.evmedex.streetbee.utils.Utils;

import ru.streetbee.app.R;

public class QuestionCheckboxFragment extends BaseQuestionFragment
		implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

	private CheckBox chBox;
	/**
	 * Mirrors the box. It is set on restore and on each change.
	 */
	private boolean isCheckedState = false;

	public static BaseFragment newInstance(QuestionItem item) {
		QuestionCheckboxFragment f = new QuestionCheckboxFragment();
		Bundle args = new Bundle();
		args.putSerializable("QUSTION_ITEM_KEY", item);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		initQustion();

		View mView = inflater.inflate(R.layout.qustions_fragment_checkbox,
				container, false);

		initImageTitle(mView);

		chBox = (CheckBox) mView.findViewById(R.id.q_checkBox_1);
		TextView tvBox = (TextView) mView
				.findViewById(R.id.text_view_check_box_text);// Chek_box_text

		TextView tv = (TextView) mView.findViewById(R.id.q_main_qustion_text);
		chBox.setOnCheckedChangeListener(this);

		tvBox.setOnClickListener(this);

		tv.setText(Utils.toHtmlFormat(questionItem.getTitle()));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setLinksClickable(true);

		tvBox.setText(questionItem.getText());
		isCheckedState = questionItem.getUserResponse().isSelected;
		// The listener is already attached, so restoring a value that differs from the inflated
		// state fires onCheckedChanged. That rebuilds the response and calls saveTaskCache.
		chBox.setChecked(questionItem.getUserResponse().isSelected);

		// Sets the next action even when the listener did not fire.
		if (questionItem.getUserResponse().isSelected) {
			setNextAction(questionItem.getActionChecked());
		} else {
			setNextAction(questionItem.getActionUnchecked());
		}
		
		if (getActivity() instanceof BaseActivity){
			((BaseActivity)getActivity()).sentScreenGoogleAnalytics("checkbox_question");
		}

		return mView;
	}

	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		Log.d("QustionCheckboxFragment", "isChecked " + isChecked);
		isCheckedState = isChecked;
		updateUI(isCheckedState);
	}

	private void updateUI(boolean isChecked) {
		if (isChecked) {
			questionItem.setAction_isChecked(isChecked);
			Action action = questionItem.getActionChecked();			
			setNextAction(action);
		} else {
			questionItem.setAction_isChecked(isChecked);
			Action action = questionItem.getActionUnchecked();			
			setNextAction(action);
		}

		// The response is set to a new Answer built with only isSelected.
		Answer a = new Answer();
		a.isSelected = isChecked;
		questionItem.setUserResponse(a);
		
		s.saveTaskCache();

	}

	@Override
	public void onFragmentSelected() {

	}
	
	@Override
	public void onBackPressed() {		 
		 
	}

	/**
	 * return true if all ok
	 * @return boolean
	 * 
	 * */
	@Override
	public boolean isValidAanswers() {
		
		if (questionItem == null) {
			return false;
		} else {
			
			// An unchecked box is a valid answer too, so any non-null question is marked answered
			// and saved.
			questionItem.getUserResponse().isAnswered = true;
			s.saveTaskCache();
		}

		return true;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.text_view_check_box_text:
			// Toggling the box, rather than setting the state directly, routes a label tap through
			// onCheckedChanged.
			chBox.setChecked(!chBox.isChecked());
			break;

		default:
			break;
		}

	}

}
