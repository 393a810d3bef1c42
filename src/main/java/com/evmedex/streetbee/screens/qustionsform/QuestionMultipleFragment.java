/*
 * Shows a multiple-choice question as a list of radio-button rows and keeps each option's
 * isSelected flag in step with taps. onCreateView counts the ordinary options already selected
 * into selectedCount and clears mIsEnable if an "against all" option is already selected. The
 * adapter reads mIsEnable while drawing rows to disable or reset options, and selectItem flips the
 * flags and refreshes the list. isValidAanswers and onBackPressed both run saveMultipl, which
 * checks the number of selected options against the question's min and max, sets isAnswered and
 * calls saveTaskCache.
 */
package com.evmedex.streetbee.screens.qustionsform;

import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.evmedex.streetbee.customviews.NestedListView;
import com.evmedex.streetbee.data.Answer;
import com.evmedex.streetbee.data.QuestionItem;
import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.screens.base.BaseFragment;
import com.evmedex.streetbee.screens.base.BaseQuestionFragment;
import com.evmedex.streetbee.utils.Utils;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.ArrayList;

import ru.streetbee.app.R;

public class QuestionMultipleFragment extends BaseQuestionFragment {

    /**
     * Built in onCreateView; selectItem and onFragmentSelected dereference it, so they rely on the
     * view having been created first.
     */
    private MultiChoiceAdapter adapter;

    private int maxSelectedCount = 1000;

    /**
     * Count of selected options that are not "against all"; rebuilt in onCreateView and adjusted
     * by selectItem.
     */
    private int selectedCount = 0;

    /**
     * False while an "against all" option is selected; getView then unchecks and disables every
     * other row.
     */
    private boolean mIsEnable = true;

    /**
     * Request code handed to the error dialog as its target request code.
     */
    private static final int INCORRECT_NUMBER_FORMAT =2;

    /**
     * Puts the question into the fragment arguments under "QUSTION_ITEM_KEY", which Android keeps
     * when it re-creates the fragment.
     */
    public static BaseFragment newInstance(QuestionItem qustion) {
        QuestionMultipleFragment fragment = new QuestionMultipleFragment();
        Bundle args = new Bundle();
        args.putSerializable("QUSTION_ITEM_KEY", qustion);
        fragment.setArguments(args);
        return fragment;
    }

    public QuestionMultipleFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before any use of questionItem below.
        initQustion();
        View rootView = inflater.inflate(R.layout.qustions_fragment_multiple, container, false);
        initImageTitle(rootView);
        TextView titleTeaxView = (TextView) rootView.findViewById(R.id.q_main_qustion_text);
        // The title goes through Utils.toHtmlFormat, and LinkMovementMethod makes any links in it
        // respond to taps.
        titleTeaxView.setText(Utils.toHtmlFormat(questionItem.getTitle()));
        titleTeaxView.setMovementMethod(LinkMovementMethod.getInstance());
        titleTeaxView.setLinksClickable(true);

        NestedListView mlistView = (NestedListView) rootView.findViewById(R.id.q_listview_multiple);


        maxSelectedCount = questionItem.getMaxQustions();

        maxSelectedCount = maxSelectedCount == 0 ? 10000 : maxSelectedCount;

        // Reset so that re-creating the view recounts from the option flags instead of adding to
        // an old count.
        selectedCount = 0;
        // A selected "against all" option disables the other options
        for (Answer option : questionItem.getOptions()) {
            if (option.isAgainstAll) {
                if (option.isSelected) {
                    mIsEnable = false;
                }
            } else {
                // Example: options [A selected, B, C selected, against-all] give selectedCount 2.
                selectedCount = option.isSelected ? selectedCount + 1 : selectedCount;
            }
        }


        adapter = new MultiChoiceAdapter(getActivity(), questionItem.getOptions());

        mlistView.setAdapter(adapter);
        // Only logs; selection is handled by the click listeners set on each row in getView.
        mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                Log.d("Pressed", "list");
            }
        });
        if(getActivity() instanceof BaseActivity){
            ((BaseActivity)getActivity()).sentScreenGoogleAnalytics("multiple_question");
        }
        return rootView;
    }

    /**
     * Draws each Answer as a row; resource id 0 is passed because getView inflates its own row
     * layout.
     */
    public class MultiChoiceAdapter extends ArrayAdapter<Answer> {
        ArrayList<Answer> items;

        public MultiChoiceAdapter(Context context, ArrayList<Answer> items) {
            super(context, 0, items);
            this.items = items;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored, so listeners and
            // checked state are bound fresh each time.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.row_checkbox, null);

            final RadioButton checkBox = (RadioButton) view.findViewById(R.id.row_check_box);
            View flRowCheckBox = view.findViewById(R.id.fl_row_check_box);
            TextView textView = (TextView) view.findViewById(R.id.text_view_row_check_box);
            textView.setText(items.get(position).title);
            // A row stays enabled unless an "against all" option is active, and the active
            // "against all" row itself stays enabled so it can be tapped off. Other rows have
            // their model flag cleared here, so drawing changes the data.
            if (mIsEnable || (items.get(position).isAgainstAll && items.get(position).isSelected)) {
                checkBox.setEnabled(true);
            } else {
                items.get(position).isSelected = false;
                checkBox.setEnabled(false);
            }
            // While nothing blocks, "against all" flags are forced off, which keeps them
            // consistent with mIsEnable after a refresh.
            if (mIsEnable && items.get(position).isAgainstAll) {
                items.get(position).isSelected = false;
            }
            checkBox.setChecked(items.get(position).isSelected);
            // The frame and the label both set the radio button from selectItem's return value, so
            // the shown state follows the model rather than the widget's own toggle.
            flRowCheckBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Log.d("Check box ", "onCheckedChanged");
                    checkBox.setChecked(selectItem(position));
                }
            });
            textView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    checkBox.setChecked(selectItem(position));
                }
            });

            return view;
        }
    }

    public void enableItems(boolean enable, int execludedPosition) {


    }


    /**
     * Toggles the option and returns its new state. For "against all", mIsEnable becomes the
     * opposite of the new state and the refresh lets getView clear and disable the others. For an
     * ordinary option, a tap while "against all" is active re-enables the list, and the refresh
     * then clears the "against all" flag in getView. This works because only the radio button is
     * disabled, while the row and label still take clicks.
     */
    public boolean selectItem(int possition) {
        Answer answer = adapter.getItem(possition);
        if (answer.isAgainstAll) {
            mIsEnable = answer.isSelected ? true : false;
            answer.isSelected = answer.isSelected ? false : true;
            adapter.notifyDataSetChanged();
        } else {
            if (answer.isSelected) {

                // Deselects only while selectedCount is positive, so the count never goes below
                // zero.
                if (selectedCount > 0) {
                    selectedCount--;
                    answer.isSelected = false;
                }

            } else {
                answer.isSelected = true;
                selectedCount++;
            }
            if (!mIsEnable) {
                mIsEnable = true;
                adapter.notifyDataSetChanged();
            }
        }
        // Writes the new flag into questionItem's option list at the same position.
        questionItem.getOptions().get(possition).isSelected = answer.isSelected;

        return answer.isSelected;
    }

    /**
     * Redraws the rows so they reflect the current flags when the page is shown again.
     */
    @Override
    public void onFragmentSelected() {
        adapter.notifyDataSetChanged();
    }


    @Override
    public boolean isValidAanswers() {
        if (questionItem == null) return false;
        return saveMultipl();
    }

    /**
     * A selected "against all" option ends the loop at once as answered and valid. If both limits
     * are 0 the question counts as answered, and with nothing selected it is unanswered but still
     * returns true. Otherwise a max of 0 means no upper bound: with min 2 and max 3, four
     * selections show the dialog and return false; with min 2 and max 0, five selections pass.
     */
    private boolean saveMultipl() {
        int maxSelectedCountLoc = questionItem.getMaxQustions();
        int minSelectedCountLoc = questionItem.getMinQustions();
        int selectedCountLoc = 0;
        for (Answer option : questionItem.getOptions()) {
            if(!option.isSelected) continue;
            if(option.isAgainstAll){
                questionItem.getUserResponse().isAnswered = true;
                s.saveTaskCache();
                return true;
            }
            selectedCountLoc++;
        }
        if(maxSelectedCountLoc == 0 && minSelectedCountLoc == 0 ){
            questionItem.getUserResponse().isAnswered = true;
        }else if(selectedCountLoc == 0){
            questionItem.getUserResponse().isAnswered = false;
        }else{
            maxSelectedCountLoc = maxSelectedCountLoc == 0 ? Integer.MAX_VALUE : maxSelectedCountLoc;
            // The range check is skipped while mIsEnable is false.
            if (mIsEnable && (selectedCountLoc < minSelectedCountLoc||selectedCountLoc > maxSelectedCountLoc )) {
                showIncorrectFormat();
                questionItem.getUserResponse().isAnswered = false;
                return false;
            }else{
                questionItem.getUserResponse().isAnswered = true;
                s.saveTaskCache();
            }
        }
        return true;
    }

    /**
     * Saves on leaving the screen; the result and any exception are ignored, so going back is
     * never blocked.
     */
    @Override
    public void onBackPressed() {
        try {
            saveMultipl();
        } catch (Exception e) {

        }

    }
    private void showIncorrectFormat(){
        SimpleDialogFragment.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
                .setMessage(R.string.qustion_number_incorrect_format)
                .setNegativeButtonText(R.string.dialog_ok_btn).setTargetFragment(QuestionMultipleFragment.this,INCORRECT_NUMBER_FORMAT).show();
    }


}
