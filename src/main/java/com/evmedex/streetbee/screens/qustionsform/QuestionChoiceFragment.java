/*
 * Shows a single-choice question as a list of radio rows built from the question's options.
 * Tapping a row's radio button or its label calls selectItem. selectItem clears every option's
 * isSelected, marks the chosen one, redraws the list and sets the next action from that option.
 * checkAnswers reports whether any option is selected, and isValidAanswers and onBackPressed use
 * it to set isAnswered and call saveTaskCache.
 */
package com.evmedex.streetbee.screens.qustionsform;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evmedex.streetbee.customviews.NestedListView;
import com.evmedex.streetbee.data.Answer;
import com.evmedex.streetbee.data.QuestionItem;
import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.screens.base.BaseFragment;
import com.evmedex.streetbee.screens.base.BaseQuestionFragment;
import com.evmedex.streetbee.utils.Utils;

import java.util.ArrayList;

import ru.streetbee.app.R;

public class QuestionChoiceFragment extends BaseQuestionFragment {

	public static BaseFragment newInstance(QuestionItem item) {
		QuestionChoiceFragment f = new QuestionChoiceFragment();
		Bundle args = new Bundle();
		args.putSerializable("QUSTION_ITEM_KEY", item);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		initQustion();

		View mView = inflater.inflate(R.layout.qustions_fragment_choice,
				container, false);

		initImageTitle(mView);
		
		TextView tv = (TextView) mView.findViewById(R.id.q_main_qustion_text);
		tv.setText(Utils.toHtmlFormat(questionItem.getTitle()));
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setLinksClickable(true);

		NestedListView list = (NestedListView) mView
				.findViewById(R.id.q_listview_choice);

		// The adapter is built over the options list returned by the question.
		adapter = new SingleChoiceAdapter(getActivity(),
				questionItem.getOptions());
		list.setAdapter(adapter);
		
		if (getActivity() instanceof BaseActivity){
			((BaseActivity)getActivity()).sentScreenGoogleAnalytics("choice_question");
		}

		return mView;
	}

	private SingleChoiceAdapter adapter;

	/**
	 * Clears every option, so selectItem can leave exactly one selected.
	 */
	public void uncheckItems() {
		for (int i = 0; i < questionItem.getOptions().size(); i++) {
			questionItem.getOptions().get(i).isSelected = false;
		}
	}

	/**
	 * For example, with options A, B and C where B is selected, selectItem(2) clears all three,
	 * marks C and redraws, so only C's radio is checked. The flag is set both on the adapter item
	 * and on the option at the same position.
	 */
	public void selectItem(int possition) {
		Answer a = adapter.getItem(possition);
		uncheckItems();
		a.isSelected = true;
		questionItem.getOptions().get(possition).isSelected = true;
		adapter.notifyDataSetChanged();
		setNextAction(a.action);
	}

	public class SingleChoiceAdapter extends ArrayAdapter<Answer> {

		public SingleChoiceAdapter(Context context,
				ArrayList<Answer> models) {

			super(context, 0, models);

		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Each call inflates a fresh row, so the row's state comes entirely from the option at
			// this position.
			View v = LayoutInflater.from(getContext()).inflate(
					R.layout.row_radio_btn, null);

			RadioButton rb = (RadioButton) v
					.findViewById(R.id.row_radio_btn);

			TextView tv = (TextView) v
					.findViewById(R.id.text_view_row_check_box);

			// Both the radio button and the label call selectItem with the position captured for
			// this row.
			rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					selectItem(position);
				}
			});

			tv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					selectItem(position);
				}
			});

			tv.setText(getItem(position).title);
			// The radio state is drawn from the option's isSelected flag.
			rb.setChecked(getItem(position).isSelected);

			return v;
		}
	}

	@Override
	public void onFragmentSelected() {

	}

	/**
	 * return true if all ok
	 * 
	 * @return boolean
	 * 
	 * */
	@Override
	public boolean isValidAanswers() {
		
		if (questionItem == null) {
			return false;
		} else {
			// isAnswered records whether an option is chosen. The method still returns true for
			// any non-null question, so having no choice never blocks moving on.
			questionItem.getUserResponse().isAnswered = checkAnswers();
			s.saveTaskCache();
		}

		return true;
	}
	
	@Override
	public void onBackPressed() {
		
		 try{
		 // Only a choice that was made is recorded on back. No selection leaves isAnswered
		 // unchanged, and any exception is ignored.
		 if (checkAnswers()) {				
				questionItem.getUserResponse().isAnswered = true;
				s.saveTaskCache();
			}
		
		 }catch (Exception ex){}
		 
	}
	
	/**
	 * Stops at the first selected option. An empty options list, or one with no selection, gives
	 * false.
	 */
	private boolean checkAnswers (){
		boolean isChecked=false;
		for (int i = 0; i < questionItem.getOptions().size(); i++) {
			if (questionItem.getOptions().get(i).isSelected) { 
				isChecked=true;
				break;
			}
		}				
		
		return isChecked;
	}

}
