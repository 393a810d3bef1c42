/*
 * Shows a task's questions with each answer and a check mark, lets the user jump back to edit one,
 * and sends all answers once every question passes validation. A static Handler ticks once a
 * second while the screen is visible and opens the main menu with a message once the deadline from
 * the arguments has passed. onStop records whether it was ticking and clears it, and onStart
 * restarts it from that flag. Sending stops the timer and cancels the deadline alarm. A failed
 * send restarts both, while a successful one marks the task SENT and shows a dialog whose OK
 * button opens the main menu. The arguments must hold the deadline, name, time, task id and
 * reserved id before onCreateView runs.
 */
package com.evmedex.streetbee.screens.qustionscheck;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LevelEndEvent;
import com.evmedex.streetbee.data.Answer;
import com.evmedex.streetbee.data.QuestionItem;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.data.TaskItem;
import com.evmedex.streetbee.screens.BaseActivity;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.evmedex.streetbee.screens.tasks.notifications.Receiver;
import com.evmedex.streetbee.utils.Const;
import com.evmedex.streetbee.utils.Utils;
import com.evmedex.streetbee.webapi.SendAnswersForTaskRequest;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.streetbee.app.R;

public class QuestionCheckListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, SendAnswersForTaskRequest.SendAnswersForTaskListener, ISimpleDialogListener {
    /**
     * Message codes for hDeadlineTimer: UPDATE_TIMER is one tick that requeues itself, START_TIMER
     * posts the first tick, STOP_TIMER drops every queued message.
     */
    private static final int UPDATE_TIMER = 10, START_TIMER = 11, STOP_TIMER = 12;
    private static final int SEND_ANSWERS_DIALOG = 123;
    private static final int DELAY_MILLI = 1000;


    /**
     * Bundle key that carries mNeedRestoreDeadlineTimer across a saved and restored state.
     */
    private static final String NEED_RESTORE_DEADLINE_TIMER = "need_restore_timer";

    private String name = "";
    private int time = 0;
    private int taskId = 0;
    /**
     * Id sent with the answers, passed to the alarm calls and used in the per-answer preference
     * keys.
     */
    private int reservedTaskId = 0;

    /**
     * True when the timer was running at onStop; onStart reads it to restart ticking.
     */
    private boolean mNeedRestoreDeadlineTimer = false;
    /**
     * Set when the success dialog could not be shown; onStart shows it again if the task is by
     * then SENT.
     */
    private boolean mNeedShowDialog = false;

    private ArrayList<QuestionItem> mQustions;
    private Receiver rAlarm;

    //for deadline update
    private Date deadline;
    /**
     * Static, so all instances share one handler and each onCreateView replaces it; onStop and
     * onStart use it, so the view must have been created first.
     */
    public static Handler hDeadlineTimer;

    private SendAnswersForTaskRequest requstSend;


    @Override
    public void onStop() {
        super.onStop();
        // The pending messages are checked before they are removed; in the other order the flag
        // would always be false.
        mNeedRestoreDeadlineTimer = hDeadlineTimer.hasMessages(UPDATE_TIMER) || hDeadlineTimer.hasMessages(START_TIMER);
        hDeadlineTimer.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(NEED_RESTORE_DEADLINE_TIMER, mNeedRestoreDeadlineTimer);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A restored state without the key defaults to true, so the timer restarts.
            mNeedRestoreDeadlineTimer = savedInstanceState.getBoolean(NEED_RESTORE_DEADLINE_TIMER, true);
        }
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mNeedRestoreDeadlineTimer) {
            hDeadlineTimer.sendEmptyMessage(START_TIMER);
        }

        // Retries a success dialog that failed earlier, but only if storage already marks the task
        // SENT.
        if (mNeedShowDialog && Storage.getInstance(getActivity()).getTaskCache().getStatus(taskId) == TaskItem.TaskStatus.SENT) {
            showInformDialog(getString(R.string.send_answers_success));
            mNeedShowDialog = false;
        }
        Utils.setNavigationBarTitle(getString(R.string.q_screen_check_title));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        rAlarm = new Receiver();

        // deadline
        hDeadlineTimer = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The Handler is bound to the looper of the thread running onCreateView, so ticks
                // and updateTimerInfo run there.
                switch (msg.what) {

                    case UPDATE_TIMER:
                        Message m = new Message();
                        m.what = UPDATE_TIMER;
                        // Requeues itself after DELAY_MILLI before the check, so the check repeats
                        // until the queue is cleared, as it is once the deadline has passed.
                        hDeadlineTimer.sendMessageDelayed(m, DELAY_MILLI);
                        updateTimerInfo();
                        break;
                    case START_TIMER:
                        hDeadlineTimer.sendEmptyMessage(UPDATE_TIMER);
                        break;
                    case STOP_TIMER:
                        hDeadlineTimer.removeCallbacksAndMessages(null);
                        break;
                    default:
                        break;
                }
            }
        };


        // The layout is inflated without a parent, so its root layout params are not applied
        // against the container.
        View root = inflater.inflate(R.layout.check_q_list, null);
        // questions list
        ListView list = (ListView) root.findViewById(R.id.check_q_list);
        // answer buttons
        root.findViewById(R.id.button_send_answers).setOnClickListener(this);
        root.findViewById(R.id.button_edit_answers).setOnClickListener(this);

        // The adapter and the validation pass both read this list from Storage.
        mQustions = Storage.getInstance(getActivity()).getQustions();

        SampleAdapter adapter = new SampleAdapter(getActivity(), mQustions);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        // init requst sender
        requstSend = new SendAnswersForTaskRequest(getActivity(), root, this);
        // The request is given this fragment both in its constructor and through setListener; its
        // results arrive in loadingCompleted and answerUploaded.
        requstSend.setListener(this);
        long deadlineTime;
        // getArguments must be non-null here; missing keys give 0 or null.
        deadlineTime = getArguments().getLong("DEADLINE_TASK");
        deadline = new Date(deadlineTime);
        name = getArguments().getString("TASK_NAME");
        time = getArguments().getInt("TASK_TIME");
        taskId = getArguments().getInt("TASK_ID_INT");
        reservedTaskId = getArguments().getInt("RESERVED_TASK_ID_INT");

        // The countdown starts as soon as the view exists, before onStart.
        hDeadlineTimer.sendEmptyMessage(START_TIMER);

        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).sentScreenGoogleAnalytics("sending_answer_screen");
        }

        return root;
    }

    @SuppressWarnings("deprecation")
    private void updateTimerInfo() {
        // Remaining time is cut to whole seconds by integer division toward zero: 1500 ms left
        // gives 1 and waits, while 500 ms left gives 0 and already counts as passed.
        long differnt = 0;
        Date currentTime = new Date();

        differnt = deadline.getTime() - currentTime.getTime();
        differnt = differnt / 1000;
        if (differnt <= 0) {
            // The message places the task name between two string resources.
            String message = getText(R.string.notification_1) + name + getText(R.string.notification_2);
            Utils.openMainMenuWithMessage(message);
            // Clears the tick that UPDATE_TIMER queued just before this check, which ends the
            // loop.
            hDeadlineTimer.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The target fragment must implement QuestionCheckListener; it gets the tapped row index, then
     * this screen is popped off the back stack.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        ((QuestionCheckListener) getTargetFragment()).OnQuestionItemSelected(index);
        getActivity().getSupportFragmentManager().popBackStack();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Editing always reopens the first question.
            case R.id.button_edit_answers:
                ((QuestionCheckListener) getTargetFragment()).OnQuestionItemSelected(0);
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            // The send case has no break and falls into default, which only breaks.
            case R.id.button_send_answers: {
                checkAnswersAndSend();
            }
            default:
                break;
        }
    }

    private void checkAnswersAndSend() {
        // count starts at 1 and grows per invalid question, so reaching 2 marks the first one;
        // numbers are 1-based. With questions 2 and 5 invalid the text is "2, 5" and count ends at
        // 3.
        String qustionNumbers = "";
        int count = 1;
        for (int i = 0; i < mQustions.size(); i++) {
            if (getAnswerText(mQustions.get(i)).isValid == false) {
                if (++count == 2) {
                    qustionNumbers = "" + (i + 1);
                } else {
                    qustionNumbers = qustionNumbers + ", " + (i + 1);
                }
            }
        }
        // count still 1 means every question passed.
        if (count <= 1) {
            // Looks up the task title for the analytics event, first among active and then among
            // available tasks; if no id matches, the event goes out without a level name.
            List<TaskItem> searchTasks = new ArrayList<>();
            searchTasks.addAll(Storage.getInstance(getActivity()).getActiveTasks());
            searchTasks.addAll(Storage.getInstance(getActivity()).getAvalibleTasksList());
            LevelEndEvent levelEndEvent = new LevelEndEvent();
            for (TaskItem taskItem : searchTasks){
                if (taskItem.getId() == (taskId)){
                    levelEndEvent.putLevelName(taskItem.getTitle());
                    break;
                }
            }
            Answers.getInstance().logLevelEnd( levelEndEvent );
            // Reads the same reserved id as the reservedTaskId field, straight from the arguments.
            int reservedId = getArguments().getInt("RESERVED_TASK_ID_INT");
            Log.d("SendAnswers to ", reservedId + "");
            // The timer and the deadline alarm are stopped before the upload starts;
            // loadingCompleted and the negative dialog button restart both if the send does not
            // finish.
            hDeadlineTimer.sendEmptyMessage(STOP_TIMER);
            rAlarm.CancelAlarm(getActivity(), getArguments().getInt("TASK_ID_INT"), getArguments().getLong("DEADLINE_TASK"), getArguments().getString("TASK_NAME"), getArguments().getInt("TASK_TIME"), reservedId);

            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).sentEventGoogleAnalytics("sending_answer");
            }

            // Runs the upload; per-question progress comes back through answerUploaded and the
            // outcome through loadingCompleted.
            requstSend.execute(mQustions, reservedId);
        } else {
            // Lists the 1-based numbers of the invalid questions after the prompt.
            String message = getString(R.string.qustion_check_please_fill) + qustionNumbers;
            Utils.showOkDialog(message, this, getActivity().getSupportFragmentManager());
        }
    }

    /**
     * Display text for one answer plus whether it counts as answered; the defaults are empty text
     * and valid.
     */
    private class AnswerCheck {
        public String result = "";
        public boolean isValid = true;
    }

    /**
     * Picks text and validity by question type. A null item keeps the defaults, and any exception
     * is printed, leaving the values set so far.
     */
    private AnswerCheck getAnswerText(QuestionItem item) {
        AnswerCheck result = new AnswerCheck();
        if (item != null) {
            try {

                switch (item.getQustionType()) {
                    case address:
                        // An address is valid only when present and approved; its one-line text is
                        // shown even when it is not approved.
                        if (item.getUserResponse().address == null) {

                            result.isValid = false;
                        } else {
                            if (item.getUserResponse().address.isApproved()) {
                                result.isValid = true;
                            } else {

                                result.isValid = false;
                            }
                            result.result = item.getUserResponse().address.getAddresSingLine();
                        }
                        break;
                    case date:
                        result.result = item.getUserResponse().date;
                        result.isValid = item.getUserResponse().isAnswered;
                        break;
                    case choice:
                        // For a single choice, the last selected option's title is the one shown.
                        for (Answer answer : item.getOptions()) {
                            if (answer.isSelected == true) {
                                result.result = answer.title;
                            }
                        }
                        result.isValid = item.getUserResponse().isAnswered;
                        break;
                    case multiple:
                        // Selected titles are joined with commas in option order; a selected
                        // against-all option replaces the text and ends the loop, so A and B
                        // followed by against-all X give "X".
                        for (Answer answer : item.getOptions()) {
                            if (answer.isSelected == true) {
                                if (answer.isAgainstAll) {
                                    result.result = answer.title;
                                    break;
                                }
                                if (result.result.isEmpty()) {
                                    result.result = answer.title;
                                } else {
                                    result.result = result.result + ", " + answer.title;
                                }
                            }
                        }
                        result.isValid = item.getUserResponse().isAnswered;
                        break;
                    case phone:
                        result.result = item.getUserResponse().phone;
                        result.isValid = item.getUserResponse().isAnswered;
                        break;
                    case checkbox:
                        // Validity is never touched here, so a checkbox question always counts as
                        // answered.
                        if (item.getUserResponse().isSelected == true) {
                            result.result = getString(R.string.yes);
                        } else {
                            result.result = getString(R.string.no);
                        }
                        break;
                    case photo:
                        // A photo counts only when its object exists and reports complete.
                        if (item.getUserResponse().photoObject != null && item.getUserResponse().photoObject.isComplete()) {
                            result.result = getString(R.string.label_texts_photo);
                            result.isValid = true;
                        } else {
                            result.isValid = false;
                        }
                        break;
                    case video:
                        // Video and audio count when their stored path is not empty.
                        if (item.getUserResponse().videoPath.isEmpty() == false) {
                            result.result = getString(R.string.label_texts_video);
                            result.isValid = true;
                        } else {
                            result.isValid = false;
                        }
                        break;
                    case audio:
                        if (item.getUserResponse().audioPath.isEmpty() == false) {
                            result.result = getString(R.string.label_texts_audio);
                            result.isValid = true;
                        } else {
                            result.isValid = false;
                        }
                        break;
                    case number:
                        // A number is valid whenever one was entered and is shown through
                        // Utils.floatFmt.
                        if (item.getUserResponse().number == null) {
                            result.isValid = false;
                        } else {
                            result.result = Utils.floatFmt(item.getUserResponse().number.doubleValue());
                            result.isValid = true;
                        }
                        break;
                    case text:
                        result.result = item.getUserResponse().text;
                        result.isValid = item.getUserResponse().isAnswered;
                        break;
                    case location:
                        if (item.getUserResponse().getLocation() == null) {
                            result.isValid = false;
                        } else {
                            // Latitude and longitude are shown to four decimals in the default
                            // locale, each followed by its label.
                            result.result = String.format("%.4f", item.getUserResponse().getLocation().getLat()) + " " + getString(R.string.label_texts_lat) +
                                    ", " + String.format("%.4f", item.getUserResponse().getLocation().getLon()) + " " + getString(R.string.label_texts_lon);

                            result.isValid = item.getUserResponse().isAnswered;
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Called when the upload finishes; success finalises the task, failure re-arms the countdown.
     */
    @Override
    public void loadingCompleted(boolean isSuccess, String error) {
        if (isSuccess) {
            Log.d("sendAnswers", "SUCCESS completed for taskId = " + taskId + " reservedTaskId =" + reservedTaskId);
            // The alarm is cancelled again with the field values, and the restore flag is cleared
            // so onStart does not restart the timer.
            rAlarm.CancelAlarm(getActivity(), taskId, deadline.getTime(), name, time, reservedTaskId);
            mNeedRestoreDeadlineTimer = false;
            // The SENT status is saved to the task cache, and onStart checks it before retrying
            // the dialog.
            Storage.getInstance(getActivity()).getTaskCache().setStatus(TaskItem.TaskStatus.SENT, taskId);
            Storage.getInstance(getActivity()).saveTaskCache();

            if (getActivity() instanceof BaseActivity) {
                ((BaseActivity) getActivity()).sentEventGoogleAnalytics("sending_answer_is_completed");
            }

            showInformDialog(getString(R.string.send_answers_success));
        } else {
            // Shows the server's error text, or a generic connection message when it is empty.
            if (error.isEmpty() == false) {
                Utils.showOkDialog(error, this, getActivity().getSupportFragmentManager());
            } else {
                Utils.showOkDialog(getString(R.string.send_answers_error_connection), this, getActivity().getSupportFragmentManager());
            }
            // Undoes the stop done before sending: the countdown ticks again and the one-time
            // deadline alarm is set again.
            hDeadlineTimer.sendEmptyMessage(START_TIMER);
            rAlarm.setOnetimeTimer(getActivity(), getArguments().getInt("TASK_ID_INT"), getArguments().getLong("DEADLINE_TASK"), getArguments().getString("TASK_NAME"), getArguments().getInt("TASK_TIME"), reservedTaskId);
        }

    }

    private void showInformDialog(String text) {
        // Showing can throw IllegalStateException when the fragment state is already saved; the
        // flag then defers the dialog to the next onStart.
        try {
            SimpleDialogFragment.SimpleDialogBuilder d =
                    SimpleDialogFragment.createBuilder(getActivity(), getActivity().getSupportFragmentManager())
                            .setMessage(text)
                            .setPositiveButtonText(R.string.dialog_ok_btn)
                            .setTargetFragment(this, SEND_ANSWERS_DIALOG);

            d.show();
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
            mNeedShowDialog = true;
        }
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        if (SEND_ANSWERS_DIALOG == requestCode) {
            // OPEN_MAIN_MENU is handled by the start menu activity's handler.
            StartMenuActivity.hFragmentActivity.sendEmptyMessage(StartMenuActivity.OPEN_MAIN_MENU);
        }

        // RESTORE_SENDING_ANSWERS comes from a dialog outside this class; the positive button resumes the
        // upload and the negative one restores the timer and alarm.
        if (Const.RESTORE_SENDING_ANSWERS == requestCode) {
            Log.d("Upload", "restored");
            requstSend.continueUpload();
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {
        // Declining to resume the upload puts back the timer and alarm that were stopped before
        // sending.
        if (Const.RESTORE_SENDING_ANSWERS == requestCode) {
            Log.d("Upload", "canceled");
            hDeadlineTimer.sendEmptyMessage(START_TIMER);
            rAlarm.setOnetimeTimer(getActivity(), getArguments().getInt("TASK_ID_INT"), getArguments().getLong("DEADLINE_TASK"), getArguments().getString("TASK_NAME"), getArguments().getInt("TASK_TIME"), reservedTaskId);
        }
    }


    @Override
    public void answerUploaded(String qustionId) {
        // Marks one uploaded answer in preferences under "AnswerId" followed by the question id
        // and the reserved id, for example question "7" with reserved id 12 gives "AnswerId712".
        Utils.saveBoolToPref(this.getActivity(), "AnswerId" + qustionId + reservedTaskId, true);
    }

    /**
     * The target fragment must implement this; it receives the question index to open.
     */
    public interface QuestionCheckListener {
        public void OnQuestionItemSelected(int position);
    }


    public class SampleAdapter extends ArrayAdapter<QuestionItem> {
        public SampleAdapter(Context context, ArrayList<QuestionItem> mQustions) {
            super(context, 0, mQustions);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row view is inflated on each call; convertView is not reused.
            final View view = LayoutInflater.from(getContext()).inflate(R.layout.check_qustion_row, null);
            ImageView indicator = (ImageView) view.findViewById(R.id.image_view_check_q_indicator);
            TextView title = (TextView) view.findViewById(R.id.text_view_check_qustion_title);
            TextView answer = (TextView) view.findViewById(R.id.text_view_check_q_answer);

            title.setText(Utils.toHtmlFormat(getItem(position).getTitle()));
            AnswerCheck acheck = getAnswerText(getItem(position));
            answer.setText(acheck.result);
            // Unanswered questions show the off indicator and hide the answer text.
            if (!acheck.isValid) {
                indicator.setImageResource(R.drawable.check_off);
                answer.setVisibility(View.GONE);
            } else {
                // Valid answers whose text contains this marker are hidden while the indicator
                // still shows on.
                if (answer.getText().toString().contains("address_fieled_123")) {
                    answer.setVisibility(View.GONE);
                }
                indicator.setImageResource(R.drawable.check_on);
            }
            return view;
        }

    }
}
