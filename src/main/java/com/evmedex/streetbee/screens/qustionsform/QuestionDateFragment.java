/*
 * A question page that collects a date and a time through two pop-up pickers, then stores them
 * joined into one "yyyy-MM-dd HH:mm" string on the question's user response. onCreateView fills
 * both fields from any stored answer. Tapping a field opens a child DatePickerFragment or
 * TimePickerFragment, which takes this fragment as its parent listener, so onDateSet and onTimeSet
 * write the picked value back into that field. The text of the two fields is what carries a pick
 * from the dialogs to saving. isValidAanswers parses that text, checks it against the question's
 * minimum and maximum and only then calls saveDate, while onBackPressed saves without the range
 * check.
 */
package com.evmedex.streetbee.screens.qustionsform;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evmedex.streetbee.data.QuestionItem;
import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.screens.base.BaseFragment;
import com.evmedex.streetbee.screens.base.BaseQuestionFragment;
import com.evmedex.streetbee.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.streetbee.app.R;

public class QuestionDateFragment extends BaseQuestionFragment implements View.OnClickListener,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener{

    /**
     * Hold text in PATTERN_DATE and PATTERN_TIME form; onClick reads them back to seed the pickers
     * and isValidAanswers reads them to build the full value.
     */
    private TextView etDate, etTime;

    private static final String PATTERN_DATE = "yyyy-MM-dd";
    private static final String PATTERN_TIME = "HH:mm";
    /**
     * One space joins the two parts, the same separator that saveDate and isValidAanswers put
     * between the field texts, so a stored answer parses back with this pattern.
     */
    private static final String PATTERN_FULL = PATTERN_DATE+" "+PATTERN_TIME;

    public QuestionDateFragment() {}

    /**
     * The question travels in the arguments bundle, which Android keeps when it re-creates the
     * fragment, rather than in a constructor argument.
     */
    public static BaseFragment newInstance(QuestionItem qustionItem) {
        QuestionDateFragment fragment = new QuestionDateFragment();
        Bundle args = new Bundle();
        args.putSerializable("QUSTION_ITEM_KEY", qustionItem);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        initQustion();
        View view = inflater.inflate(R.layout.qustions_fragment_date, container, false);
        initImageTitle(view);
        etDate = (TextView) view.findViewById(R.id.edit_text_date);
        etDate.setOnClickListener(this);
        etTime = (TextView) view.findViewById(R.id.edit_text_time);
        etTime.setOnClickListener(this);

        TextView qustionTitle = (TextView) view.findViewById(R.id.q_main_qustion_text);
        qustionTitle.setText(Utils.toHtmlFormat(questionItem.getTitle()));
        qustionTitle.setMovementMethod(LinkMovementMethod.getInstance());
        qustionTitle.setLinksClickable(true);

        // A stored answer that does not match PATTERN_FULL only prints its parse error, and both
        // fields then start empty.
        if (!questionItem.getUserResponse().date.isEmpty()) {
            Date date = null;
            try {
                SimpleDateFormat format = new SimpleDateFormat(PATTERN_FULL);
                date = format.parse(questionItem.getUserResponse().date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if (date != null) {
                // Splits the stored value back into the two field formats that saveDate later
                // joins again.
                etDate.setText(new SimpleDateFormat(PATTERN_DATE, Locale.getDefault()).format(date));
                etTime.setText(new SimpleDateFormat(PATTERN_TIME, Locale.getDefault()).format(date));
            }
        }

        // Reported only when the host is a BaseActivity; other hosts skip the screen report.
        if(getActivity() instanceof BaseActivity)((BaseActivity)getActivity()).sentScreenGoogleAnalytics("date_question");

        return view;
    }

    @Override
    public void onFragmentSelected() {}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_text_date:
                // The picker starts on the question's minimum date by default. A date already in
                // the field replaces it. With an empty field, today replaces it only when today
                // lies strictly between minimum and maximum, so a minimum in the future opens the
                // picker on that minimum.
                int year = questionItem.getMinDate().get(Calendar.YEAR);
                int month = questionItem.getMinDate().get(Calendar.MONTH);
                int day = questionItem.getMinDate().get(Calendar.DAY_OF_MONTH);
                String date = etDate.getText().toString();
                if (!date.isEmpty()) {
                    Calendar userDate = Calendar.getInstance();
                    try {
                        // If parsing fails, userDate still holds the clock's current time from
                        // Calendar.getInstance, so the picker opens on today rather than on the
                        // minimum.
                        userDate.setTime(new SimpleDateFormat(PATTERN_DATE, Locale.ENGLISH).parse(date));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (userDate != null) {
                        year = userDate.get(Calendar.YEAR);
                        month = userDate.get(Calendar.MONTH);
                        day = userDate.get(Calendar.DAY_OF_MONTH);
                    }
                } else {
                    Calendar current = Calendar.getInstance();
                    if (current.after(questionItem.getMinDate()) && current.before(questionItem.getMaxDate())) {
                        year = current.get(Calendar.YEAR);
                        month = current.get(Calendar.MONTH);
                        day = current.get(Calendar.DAY_OF_MONTH);
                    }
                }
                // The bounds go over as epoch milliseconds so the dialog can rebuild them from its
                // arguments.
                DatePickerFragment.getInstance(year, month, day, questionItem.getMinDate().getTimeInMillis(), questionItem.getMaxDate().getTimeInMillis()).show(
                        getChildFragmentManager(), "");
                break;
            case R.id.edit_text_time:
                // Same seeding rule as the date branch, using only the hour and minute of the
                // minimum, the field or the clock.
                int minuts = questionItem.getMinDate().get(Calendar.MINUTE);
                int hour = questionItem.getMinDate().get(Calendar.HOUR_OF_DAY);
                String time = etTime.getText().toString();
                if (!time.isEmpty()) {
                    Calendar userDate = Calendar.getInstance();
                    try {
                        // Parsing "HH:mm" alone yields a Date on the epoch day; only hour and
                        // minute are read from it, so that day does not matter.
                        userDate.setTime(new SimpleDateFormat(PATTERN_TIME, Locale.ENGLISH).parse(time));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    if (userDate != null) {
                        minuts = userDate.get(Calendar.MINUTE);
                        hour = userDate.get(Calendar.HOUR_OF_DAY);
                    }
                } else {
                    Calendar current = Calendar.getInstance();
                    if (current.after(questionItem.getMinDate()) && current.before(questionItem.getMaxDate())) {
                        minuts = current.get(Calendar.MINUTE);
                        hour = current.get(Calendar.HOUR_OF_DAY);
                    }
                }
                // No bounds are passed for the time; the full date and time is range-checked in
                // isValidAanswers instead.
                TimePickerFragment.getInstance(hour, minuts).show(getChildFragmentManager(), "");
                break;
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Starts from now and overwrites only the date fields; the leftover time of day is never
        // formatted, because only PATTERN_DATE is written.
        Calendar calender = Calendar.getInstance();
        calender.set(Calendar.YEAR, year);
        calender.set(Calendar.MONTH, monthOfYear);
        calender.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        etDate.setText(new SimpleDateFormat(PATTERN_DATE, Locale.getDefault()).format(calender.getTime()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // The date part here is today's and is dropped by PATTERN_TIME; only the picked hour and
        // minute reach the field.
        Calendar calender = Calendar.getInstance();
        calender.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calender.set(Calendar.MINUTE, minute);
        etTime.setText(new SimpleDateFormat(PATTERN_TIME, Locale.getDefault()).format(calender.getTime()));
    }

    /**
     * Start values and bounds live in the arguments so a re-created dialog shows the same state.
     * Picks are delivered only when the parent fragment implements the listener.
     */
    public static class DatePickerFragment extends DialogFragment{
        private static final String EXTRA_YEAR = "EXTRA_YEAR";
        private static final String EXTRA_MONTH = "EXTRA_MONTH";
        private static final String EXTRA_DAY = "EXTRA_DAY";
        private static final String EXTRA_MIN = "EXTRA_MIN";
        private static final String EXTRA_MAX = "EXTRA_MAX";

        /**
         * month is zero-based, as Calendar.MONTH gives it, which is what DatePickerDialog expects.
         */
        public static DialogFragment getInstance(int year, int month, int day, long min, long max){
            DialogFragment fragment = new DatePickerFragment();
            fragment.setArguments(new Bundle());
            fragment.getArguments().putInt(EXTRA_YEAR,year);
            fragment.getArguments().putInt(EXTRA_MONTH,month);
            fragment.getArguments().putInt(EXTRA_DAY,day);
            fragment.getArguments().putLong(EXTRA_MIN,min);
            fragment.getArguments().putLong(EXTRA_MAX,max);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            int year = getArguments().getInt(EXTRA_YEAR);
            int month = getArguments().getInt(EXTRA_MONTH);
            int day = getArguments().getInt(EXTRA_DAY);

            // Without a listening parent the dialog still opens, but a pick changes nothing.
            DatePickerDialog.OnDateSetListener listner = null;
            if(getParentFragment() instanceof DatePickerDialog.OnDateSetListener){
                listner = (DatePickerDialog.OnDateSetListener) getParentFragment();
            }
            DatePickerDialog picker = new DatePickerDialog(getActivity(),listner, year, month, day);

            long min = getArguments().getLong(EXTRA_MIN);
            long max = getArguments().getLong(EXTRA_MAX);
            // A bound of zero or less is treated as "no bound" and left unset. The picker picks a
            // day, and its date carries the clock's time of day, so the earliest day is bounded from
            // its start; the time is checked against the bounds when the page is left.
            if(min > 0) picker.getDatePicker().setMinDate(startOfDay(min));
            if(max > 0) picker.getDatePicker().setMaxDate(max);

            return picker;
        }

        /**
         * Moves a time to midnight of its own day in the default time zone. For example, a minimum
         * at 14:30 becomes 00:00:00.000 of that day, so the picker still offers that whole day.
         */
        private static long startOfDay(long time) {
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(time);
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            return day.getTimeInMillis();
        }
    }

    /**
     * Carries only hour and minute; unlike the date dialog it sets no bounds.
     */
    public static class TimePickerFragment extends DialogFragment{
        private static final String EXTRA_HOUR = "EXTRA_HOUR";
        private static final String EXTRA_MINUTE = "EXTRA_MINUTE";

        public static DialogFragment getInstance( int hour, int minuts){
            DialogFragment fragment = new TimePickerFragment();
            fragment.setArguments(new Bundle());
            fragment.getArguments().putInt(EXTRA_HOUR,hour);
            fragment.getArguments().putInt(EXTRA_MINUTE,minuts);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int hour = getArguments().getInt(EXTRA_HOUR);
            int minute = getArguments().getInt(EXTRA_MINUTE);

            TimePickerDialog.OnTimeSetListener listner = null;
            if(getParentFragment() instanceof  TimePickerDialog.OnTimeSetListener){
                listner = (TimePickerDialog.OnTimeSetListener) getParentFragment();
            }
            // true selects the 24-hour view, which matches the HH in PATTERN_TIME.
            return new TimePickerDialog(getContext(),listner,hour,minute,true);
        }
    }

    /**
     * Returns true only when both fields are filled, their joined text parses, and the result lies
     * within the question's range. Only in that case is the answer stored; otherwise nothing is
     * saved and false is returned.
     */
    @Override
    public boolean isValidAanswers() {
        boolean result = false;
        if (!TextUtils.isEmpty(etDate.getText()) && !TextUtils.isEmpty(etTime.getText())) {
            Date date = null;
            try {
                // The fields were written in the default locale, and this parser also uses the
                // default locale, so the two agree.
                SimpleDateFormat format = new SimpleDateFormat(PATTERN_FULL);
                date = format.parse(String.format("%s %s", etDate.getText().toString(), etTime.getText().toString()));
            } catch (ParseException e) {
                //do nothing
            }
            if (date != null) {
                // The bounds are inclusive: a value exactly equal to the minimum or the maximum
                // passes.
                if (!date.before(questionItem.getMinDate().getTime()) && !date.after(questionItem.getMaxDate().getTime())) {
                    result = saveDate();
                }
            }
        }
        return result;
    }

    /**
     * Returns true even when it stores nothing; isValidAanswers calls it only after checking both
     * fields itself.
     */
    private boolean saveDate() {
        String date = String.format("%s %s", etDate.getText().toString(), etTime.getText().toString());
        // The joined string always contains at least the separating space, so the fields
        // themselves are checked: a blank or partial date is not stored.
        if (!TextUtils.isEmpty(etDate.getText()) && !TextUtils.isEmpty(etTime.getText())) {
            this.questionItem.getUserResponse().date =  date;
            this.questionItem.getUserResponse().isAnswered = true;
            s.saveTaskCache();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        try{
            // Saves a filled date and time without checking the range, so leaving by back can
            // store an out-of-range value; any exception is swallowed.
            saveDate();
        }catch(Exception e){
            //do nothing
        }

    }

}
