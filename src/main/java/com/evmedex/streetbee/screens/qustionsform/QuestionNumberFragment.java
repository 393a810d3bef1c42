/*
 * Shows a numeric question in an EditText whose input filter depends on whether the question
 * allows decimals, and pre-fills the field from the stored number. isValidAanswers and
 * onBackPressed both run saveNumberData. It parses the text, checks it against getMinInt and
 * getMaxInt, then writes number and isAnswered into the user response and calls saveTaskCache, or
 * shows an error dialog and returns false.
 */
package com.evmedex.streetbee.screens.qustionsform;

import android.os.Bundle;
import android.text.InputFilter;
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
import com.evmedex.streetbee.utils.DigitFloatNumberFilter;
import com.evmedex.streetbee.utils.DigitIntNumberFilter;
import com.evmedex.streetbee.utils.Utils;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import ru.streetbee.app.R;

public class QuestionNumberFragment extends BaseQuestionFragment  {

    /**
     * Assigned in onCreateView; while it is still null, isValidAanswers reports the answer as
     * invalid.
     */
    private EditText numberText;

    private static final int INCORRECT_NUMBER_FORMAT =1;

    public static BaseFragment newInstance(QuestionItem qustion) {
        QuestionNumberFragment fragment = new QuestionNumberFragment();
        Bundle args = new Bundle();
        args.putSerializable("QUSTION_ITEM_KEY", qustion);
        fragment.setArguments(args);
        return fragment;
    }

    public QuestionNumberFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initQustion();
        View rootView = inflater.inflate(R.layout.qustions_fragment_number, container, false);
        initImageTitle(rootView);
        TextView titleSpn = (TextView) rootView.findViewById(R.id.q_main_qustion_text);
        titleSpn.setText(Utils.toHtmlFormat(questionItem.getTitle()));
        titleSpn.setMovementMethod(LinkMovementMethod.getInstance());
        titleSpn.setLinksClickable(true);
        numberText = (EditText) rootView.findViewById(R.id.edit_text_number);
        // The float filter or the int filter replaces any filters the layout set.
        if (questionItem.isFloat_allowed()) {
            numberText.setFilters(new InputFilter[]{new DigitFloatNumberFilter()});
        } else {
            numberText.setFilters(new InputFilter[]{new DigitIntNumberFilter()});
        }
        if (questionItem.getUserResponse().number != null) {
            if (questionItem.isFloat_allowed()) {
                // The formatted number may contain a comma, which is swapped for a dot to match
                // how saveNumberData reads input, e.g. "3,5" becomes "3.5".
                String text = Utils.floatFmt(questionItem.getUserResponse().number);
                text = text.replace(',','.');
                numberText.setText(text);
            } else {
                numberText.setText(Utils.intFmt(questionItem.getUserResponse().number));
            }
        }

        if(getActivity() instanceof BaseActivity){
            ((BaseActivity)getActivity()).sentScreenGoogleAnalytics("number_question");
        }


        return rootView;
    }
    private void showIncorrectFormat(){
        SimpleDialogFragment.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
                .setMessage(R.string.qustion_number_incorrect_format)
                .setNegativeButtonText(R.string.dialog_ok_btn).setTargetFragment(QuestionNumberFragment.this,INCORRECT_NUMBER_FORMAT).show();
    }
    @Override
    public void onFragmentSelected() {
    }

    @Override
    public boolean isValidAanswers() {
        if (numberText == null) return false;
        return saveNumberData();
    }

    /**
     * Empty text clears the stored number, marks the question unanswered, saves and still returns
     * true. Parse failures and out-of-range values show the dialog and return false without
     * saving.
     */
    private boolean saveNumberData() {
        String num = numberText.getText().toString();
        // Double.parseDouble accepts only a dot as the decimal separator, so "2,5" is turned into
        // "2.5" first.
        num = num.replace(',','.');

        if (num.isEmpty()) {
            questionItem.getUserResponse().number = null;
            questionItem.getUserResponse().isAnswered = false;
            s.saveTaskCache();
        } else {


            // Cleared before the checks so a failed check leaves the question unanswered; the
            // previously stored number is left as it was.
            questionItem.getUserResponse().isAnswered = false;
            if (questionItem.isFloat_allowed()) {
                double val;
                try {
                    val = Double.parseDouble(num);
                } catch (NumberFormatException ex) {
                    showIncorrectFormat();
                    ex.printStackTrace();
                    return false;
                }
                // Both limits at 0 mean that no range is enforced.
                if(questionItem.getMaxInt() == 0 && questionItem.getMinInt() == 0){
                    questionItem.getUserResponse().number = val;
                    questionItem.getUserResponse().isAnswered = true;
                    s.saveTaskCache();

                }else{
                    double max = questionItem.getMaxInt();
                    double min = questionItem.getMinInt();
                    // A max of 0 with a nonzero min gives no upper bound: with min 5 and max 0, 7
                    // passes and 3 is rejected.
                    max = max == 0 ? Double.MAX_VALUE : max;

                    // Both bounds are inclusive: with min 1 and max 10, 10 passes and 10.5 fails.
                    if( val > max || val<min ){
                        showIncorrectFormat();
                        return false;
                    }else{
                        questionItem.getUserResponse().number = val;
                        questionItem.getUserResponse().isAnswered = true;
                        s.saveTaskCache();
                    }
                }
            } else {
                int val;
                try {
                    // Integer.parseInt rejects text such as "2.5" and values beyond the int range,
                    // and both lead to the dialog.
                    val = Integer.parseInt(num);
                } catch (NumberFormatException ex) {
                    showIncorrectFormat();
                    ex.printStackTrace();
                    return false;
                }
                if(questionItem.getMaxInt() == 0 && questionItem.getMinInt() == 0){
                    questionItem.getUserResponse().number = (double) val;
                    questionItem.getUserResponse().isAnswered = true;
                    s.saveTaskCache();
                }else{
                    double max = questionItem.getMaxInt();
                    double min = questionItem.getMinInt();
                    max = max == 0 ? Double.MAX_VALUE : max;

                    if( val > max  || val<min ){
                        showIncorrectFormat();
                        return false;
                    }else{
                        questionItem.getUserResponse().number = (double) val;
                        questionItem.getUserResponse().isAnswered = true;
                        s.saveTaskCache();
                    }
                }
            }

        }
        return true;
    }

    /**
     * Saves on leaving the screen, ignoring the result and any exception so going back is not
     * blocked.
     */
    @Override
    public void onBackPressed() {
        try {
            saveNumberData();
        } catch (Exception e) {
        }
    }

}
