/*
 * Shows a phone-number question in an EditText that is pre-filled from the stored phone, formatted
 * by PhoneNumberTextWatcher and limited by PhoneNumberFilter and a 16-character length filter.
 * savePhoneData runs from isValidAanswers and onBackPressed. It accepts empty input, stored as ""
 * and unanswered, or text of exactly 16 characters, stored and answered, and calls saveTaskCache
 * in both cases. Any other length shows the error dialog and returns false.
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
import com.evmedex.streetbee.utils.PhoneNumberFilter;
import com.evmedex.streetbee.utils.PhoneNumberTextWatcher;
import com.evmedex.streetbee.utils.Utils;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import ru.streetbee.app.R;

public class QuestionPhoneFragment extends BaseQuestionFragment{

    private static final int INCORRECT_PHONE_FORMAT = 1 ;
    /**
     * Serves both as the maximum input length and as the exact length required on save; every
     * character counts, not only digits.
     */
    private static final int DIGIT_COUNT = 16 ;
    private EditText etPhone;

    public static BaseFragment newInstance(QuestionItem qustion) {
        QuestionPhoneFragment fragment = new QuestionPhoneFragment();
        Bundle args = new Bundle();
        args.putSerializable("QUSTION_ITEM_KEY", qustion);
        fragment.setArguments(args);
        return fragment;
    }

    public QuestionPhoneFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initQustion();
        View rootView = inflater.inflate(R.layout.qustions_fragment_phone, container, false);
        initImageTitle(rootView);
        etPhone = (EditText) rootView.findViewById(R.id.edit_text_phone);
        TextView titleSpn = (TextView) rootView.findViewById(R.id.q_main_qustion_text);
        titleSpn.setText(Utils.toHtmlFormat(questionItem.getTitle()));
        titleSpn.setMovementMethod(LinkMovementMethod.getInstance());
        titleSpn.setLinksClickable(true);
        // isEmpty is called on the stored phone, so it is expected to be non-null here; an empty
        // value leaves the field blank.
        if(!questionItem.getUserResponse().phone.isEmpty())
            etPhone.setText(questionItem.getUserResponse().phone);
        etPhone.addTextChangedListener(new PhoneNumberTextWatcher());
        // The length filter caps input at DIGIT_COUNT, so on save the text can only be too short.
        etPhone.setFilters(new InputFilter[]{new PhoneNumberFilter(),new InputFilter.LengthFilter(DIGIT_COUNT)});
        if(getActivity() instanceof BaseActivity){
            ((BaseActivity)getActivity()).sentScreenGoogleAnalytics("phone_question");
        }
        return rootView;
    }
    /**
     * Reuses the number-format message string, with request code 1 and this fragment as the
     * dialog's target.
     */
    private void showIncorrectFormat(){
        SimpleDialogFragment.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
                .setMessage(R.string.qustion_number_incorrect_format)
                .setNegativeButtonText(R.string.dialog_ok_btn).setTargetFragment(QuestionPhoneFragment.this,INCORRECT_PHONE_FORMAT).show();
    }
    @Override
    public void onFragmentSelected() {
    }
    @Override
    public boolean isValidAanswers() {
        // Before onCreateView assigns etPhone, the answer is reported as invalid.
        if (etPhone == null) return false;
        return savePhoneData();
    }

    private boolean savePhoneData() {
        String phone = etPhone.getText().toString();

        if (phone.isEmpty()) {
            questionItem.getUserResponse().phone = "";
            questionItem.getUserResponse().isAnswered = false;
            s.saveTaskCache();
        } else {
            // Example: 15 characters show the dialog and return false, and the stored phone is
            // left unchanged.
            if(phone.length() != DIGIT_COUNT ){
                showIncorrectFormat();
                return false;
            }else{
                questionItem.getUserResponse().phone = phone;
                questionItem.getUserResponse().isAnswered = true;
                s.saveTaskCache();
            }
        }
        return true;
    }
    /**
     * Saves on leaving the screen, ignoring the result and any exception.
     */
    @Override
    public void onBackPressed() {
        try {
            savePhoneData();
        } catch (Exception e) {
        }
    }
}
