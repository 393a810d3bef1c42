/*
 * Shows and edits the user's personal profile: the form is filled from GetPersonalInfoRequest and
 * written back through SetPersonalInfoRequest. onCreateView binds the views and starts the load.
 * The load callback fills the views, keeps the PersonalInfo in item, passes it to s and asks
 * FilterFragment to refresh. Saving, from the Save button or from onStop, copies the views into
 * item and sends it; on success the save callback repeats the same hand-off. item is the state
 * these paths share, and onStop sends only once it is set; birthdays come from the nested
 * DatePickerFragment through onDateSet.
 */
package com.evmedex.streetbee.screens.user;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.evmedex.streetbee.data.Address;
import com.evmedex.streetbee.data.PersonalInfo;
import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.screens.FilterFragment;
import com.evmedex.streetbee.screens.base.BaseFragment;
import com.evmedex.streetbee.screens.qustionsform.QuestionAddressMapFragment;
import com.evmedex.streetbee.utils.Log;
import com.evmedex.streetbee.utils.PhoneNumberFilter;
import com.evmedex.streetbee.utils.PhoneNumberTextWatcher;
import com.evmedex.streetbee.utils.Utils;
import com.evmedex.streetbee.webapi.GetPersonalInfoRequest;
import com.evmedex.streetbee.webapi.SetPersonalInfoRequest;

import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import ru.streetbee.app.R;

public class ProfileFragment extends BaseFragment implements View.OnClickListener, GetPersonalInfoRequest.GetPersonalInfoListener,
        SetPersonalInfoRequest.SetPersonalInfoListener, QuestionAddressMapFragment.QustionAddressMapListener, DatePickerDialog.OnDateSetListener {

    private EditText etName, etProfession, etPhone;
    private TextView tvBirthday;
    private RadioButton rbGenderM, rbGenderW, rbChildrenY, rbChildrenN, rbCarY, rbCarN;
    private Spinner spSalary, spKnow;
    /**
     * Profile currently shown: set by the load callback or created by saveLocalInfo, and always
     * the object that the save request sends.
     */
    private PersonalInfo item;
    private SetPersonalInfoRequest setInfoRequest;
    private GetPersonalInfoRequest getInfoRequest;
    private ScrollView svView;
    private static final String TAG_FRAGMENT_DATE_PICKER = "TAG_FRAGMENT_DATE_PICKER";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.profile_fragment, null);
        root.findViewById(R.id.button_profile_save).setOnClickListener(this);
        Utils.setEnableSliding(true);

        svView = (ScrollView) root.findViewById(R.id.scroll_view_profile);
        etName = (EditText) root.findViewById(R.id.edit_text_profile_name);
        etPhone = (EditText) root.findViewById(R.id.edit_text_profile_phone);
        tvBirthday = (TextView) root.findViewById(R.id.text_view_profile_age);
        etProfession = (EditText) root.findViewById(R.id.edit_text_profile_proffesion);
        rbGenderM = (RadioButton) root.findViewById(R.id.radio_profile_man);
        rbGenderW = (RadioButton) root.findViewById(R.id.radio_profile_woman);
        rbChildrenY = (RadioButton) root.findViewById(R.id.radio_profile_childrens_yes);
        rbChildrenN = (RadioButton) root.findViewById(R.id.radio_profile_childrens_no);
        rbCarY = (RadioButton) root.findViewById(R.id.radio_profile_car_yes);
        rbCarN = (RadioButton) root.findViewById(R.id.radio_profile_car_no);
        spSalary = (Spinner) root.findViewById(R.id.spinner_profile_salary);
        spKnow = (Spinner) root.findViewById(R.id.spinner_profile_where_to_know);

        // Both request objects get the root view. The load starts here, while the save request is
        // only prepared and runs from saveAndSendRequest.
        getInfoRequest = new GetPersonalInfoRequest(getActivity(), root);
        getInfoRequest.setListener(this);
        getInfoRequest.execute();
        setInfoRequest = new SetPersonalInfoRequest(getActivity(), root);
        setInfoRequest.setListener(this);

        // The profile notice dialog appears only when Utils.isFirstRun reports a first run for the
        // "ProfileInfoWarning" key.
        if (Utils.isFirstRun(getActivity(), "ProfileInfoWarning"))
            showProfileInformDialog();
        tvBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDataPicker();
            }
        });

        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).sentScreenGoogleAnalytics("profiles_screen");
        }

        return root;
    }

    protected void showDataPicker() {
        // The picker opens on today's date, not on the stored birthday.
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        // The dialog is shown with the child fragment manager, so its getParentFragment() is this
        // fragment and onDateSet receives the picked date.
        DialogFragment dateFragment = DatePickerFragment.getInstance(year, month, day);
        dateFragment.show(getChildFragmentManager(), TAG_FRAGMENT_DATE_PICKER);
    }

    private void showProfileInformDialog() {
        SimpleDialogFragment.createBuilder(getActivity(), getActivity().getSupportFragmentManager()).
                setMessage(R.string.dialog_profile_info_text).setPositiveButtonText(R.string.dialog_ok_btn).show();
    }

    /**
     * Callback of the load. A null item shows the error text, or a generic message when that text
     * is empty, and leaves the form as it is.
     */
    @Override
    public void loadingCompleted(PersonalInfo item, String error) {
        if (item == null) {
            if (error.isEmpty()) {
                Utils.showOkDialog(getString(R.string.unexpected_error), this, getActivity().getSupportFragmentManager());
            } else {
                Utils.showOkDialog(error, this, getActivity().getSupportFragmentManager());
            }
        } else {
            this.item = item;
            etName.setText(item.getName());
            etPhone.setText(item.getPhone());
            // An empty stored phone starts the field with the prefix "+7(".
            if (item.getPhone().isEmpty()) {
                etPhone.setText("+7(");
            }
            // The watcher and filters are attached after setText, so the loaded text goes in
            // without them. From here on, input passes PhoneNumberFilter and is capped at 16
            // characters.
            etPhone.addTextChangedListener(new PhoneNumberTextWatcher());
            etPhone.setFilters(new InputFilter[]{new PhoneNumberFilter(), new InputFilter.LengthFilter(16)});
            item.getAddres2().setApproved(true);
            item.getAddres1().setApproved(true);
            tvBirthday.setText("" + item.getBithday());
            etProfession.setText(item.getJobtitle());
            // Each pair maps 1 to the first button, 2 to the second and 0 to neither, the same
            // encoding that getValRadioButton writes back.
            setRadioButton(rbGenderM, rbGenderW, item.getGender());
            setRadioButton(rbChildrenY, rbChildrenN, item.getChildren());
            setRadioButton(rbCarY, rbCarN, item.getCar());
            // Income and source are stored as positions in these string arrays.
            setSpinner(spSalary, item.getIncome(), getResources().getStringArray(R.array.profile_salary_list));
            setSpinner(spKnow, item.getKnow(), getResources().getStringArray(R.array.profile_know_list));
            // The loaded info goes into the user session at once, and message UPDATE_UI tells
            // FilterFragment to refresh.
            s.getUser().setPersanalInfo(item);
            s.saveUserSession();
            FilterFragment.hUpdateUI.sendEmptyMessage(FilterFragment.UPDATE_UI);
        }
    }

    @Override
    public void loadingCompleted(boolean isSucess, String error) {
        // Any exception while handling the result is printed and dropped, e.g. a dialog call that
        // reaches getActivity() after the fragment has lost its activity.
        try {
            if (isSucess) {
                Log.d("Profile", "Saved");
                if (item != null) {
                    s.getUser().setPersanalInfo(item);
                    s.saveUserSession();
                    FilterFragment.hUpdateUI.sendEmptyMessage(FilterFragment.UPDATE_UI);
                }
            } else if (!Utils.isOnLine(getActivity())) {
                Utils.showNoInternetDialog(getActivity(),getActivity().getSupportFragmentManager());
            } else {
                Utils.showOkDialog(error, this, getActivity().getSupportFragmentManager());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * item is filled from the views before execute, because the request sends whatever item holds.
     */
    private void saveAndSendRequest() {
        Utils.hideKeyBoard(getActivity());
        saveLocalInfo();
        setInfoRequest.execute(item);

    }


    private void saveLocalInfo() {
        // A save before any load builds a new PersonalInfo, so every field then comes only from
        // the views.
        if (item == null)
            item = new PersonalInfo();
        item.setName(etName.getText().toString());
        item.setPhone(etPhone.getText().toString());
        item.setName(etName.getText().toString());
        item.setName(etName.getText().toString());
        item.setName(etName.getText().toString());
        item.setName(etName.getText().toString());
        item.setGender(getValRadioButton(rbGenderM, rbGenderW));
        item.setChildren(getValRadioButton(rbChildrenY, rbChildrenN));
        item.setCar(getValRadioButton(rbCarY, rbCarN));
        // The birthday is stored as the shown text: either the loaded value or the yyyy-MM-dd text
        // set by onDateSet.
        item.setBithday(tvBirthday.getText().toString());
        item.setJobtitle(etProfession.getText().toString());
        // Spinner positions are stored as they are; setSpinner reads them back as indices.
        item.setIncome(spSalary.getSelectedItemPosition());
        item.setKnow(spKnow.getSelectedItemPosition());
    }

    /**
     * Returns 1 when the first button is checked, 2 for the second, and 0 when neither is; the
     * first button is tested first.
     */
    private int getValRadioButton(RadioButton rbYes, RadioButton rbNo) {
        if (rbYes.isChecked())
            return 1;
        else if (rbNo.isChecked())
            return 2;
        else
            return 0;
    }

    /**
     * Builds a new adapter from items on each call and selects position, falling back to 0 when
     * out of range. Position 5 with 4 items, or -1, both select item 0.
     */
    private void setSpinner(Spinner spinner, int position, String[] items) {
        ArrayAdapter<?> adapterSpiner;
        adapterSpiner = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, items);
        adapterSpiner
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapterSpiner);
        int count = items.length;
        spinner.setSelection(position > count - 1 || position < 0 ? 0 : position);

    }

    private void setRadioButton(RadioButton rbYes, RadioButton rbNo, int value) {
        Log.d("setRadioButton", "value "+value);
        // Values other than 0, 1 and 2 match no case and leave both buttons as they were.
        switch (value) {
            case 0:
                rbYes.setChecked(false);
                rbNo.setChecked(false);
                break;
            case 1:
                rbYes.setChecked(true);
                rbNo.setChecked(false);
                break;
            case 2:
                rbYes.setChecked(false);
                rbNo.setChecked(true);
                break;
        }
    }

    /**
     * Leaving the screen saves and sends the form once the profile has loaded, even without a tap
     * on Save, and it does so before super.onStop().
     */
    @Override
    public void onStop() {
        s.onStop();
        Log.d("Profile", "onStop");
        // When onStop comes before loading completes, the form fields are still empty, and nothing
        // is sent, so the stored profile is kept.
        if (item != null)
            saveAndSendRequest();
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        s.onStart();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_profile_save:
                saveAndSendRequest();
                break;
        }
    }

    @Override
    public void onPositiveClick(Address updatedAddres, int tag) {

    }

    @Override
    public void onNegativeClick() {
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void blockScrollView(boolean block) {
        // Stops the scroll view and its parents from intercepting touch events for the current
        // gesture while block is true, so a child view keeps the drag.
        svView.requestDisallowInterceptTouchEvent(block);
    }

    public static class DatePickerFragment extends DialogFragment {
        private static final String EXTRA_YEAR = "EXTRA_YEAR";
        private static final String EXTRA_MONTH = "EXTRA_MONTH";
        private static final String EXTRA_DAY = "EXTRA_DAY";

        public static DialogFragment getInstance(int year, int month, int day) {
            DatePickerFragment fragment = new DatePickerFragment();
            // The date travels in the arguments Bundle, which the fragment manager keeps when it
            // recreates the dialog, e.g. after rotation.
            fragment.setArguments(new Bundle());
            fragment.getArguments().putInt(EXTRA_YEAR, year);
            fragment.getArguments().putInt(EXTRA_MONTH, month);
            fragment.getArguments().putInt(EXTRA_DAY, day);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int year = this.getArguments().getInt(EXTRA_YEAR);
            int month = this.getArguments().getInt(EXTRA_MONTH);
            int day = this.getArguments().getInt(EXTRA_DAY);
            // If the parent does not implement the listener, the dialog gets null and the chosen
            // date is dropped.
            DatePickerDialog.OnDateSetListener dateSetListener = null;
            if (getParentFragment() instanceof DatePickerDialog.OnDateSetListener) {
                dateSetListener = (DatePickerDialog.OnDateSetListener) getParentFragment();
            }
            return new DatePickerDialog(getActivity(), dateSetListener, year, month, day);

        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // Picker months are 0-based like Calendar's, so year 1990, month 4, day 7 gives
        // "1990-05-07". This text is the only place the date is kept until saveLocalInfo reads it.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        tvBirthday.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(c.getTime()));
    }

}
