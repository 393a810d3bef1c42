/*
 * Sends a reserved task's answers to the stub server and checks what arrives. It covers the order
 * of calls, the progress dialog, the stored answers and uploaded file bytes, the task's local
 * status, and sending again after a one-time 503 failure. Each test answers the task through
 * AnswersFlow, taps send and waits up to 20 s for the success message. Calls are compared through
 * sendCalls. It reads the stub server's call log from an index taken before sending or at the
 * failure, so earlier login and download calls are left out.
 */
package com.evmedex.streetbee.answers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.evmedex.streetbee.AppDriver;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.data.TaskItem;
import com.evmedex.streetbee.data.media.Media;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.evmedex.streetbee.screens.mainmenu.Composer;
import com.evmedex.streetbee.screens.tasks.NewTaskFragment;
import com.evmedex.streetbee.tasks.TaskSteps;

import com.google.gson.JsonElement;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import ru.streetbee.app.R;
import stubserver.StubServer;
import stubserver.StubState;

@RunWith(RobolectricTestRunner.class)
public class SendAnswersTest {

    @Before
    public void setUp() {
        AppDriver.startServer();
    }

    /**
     * Finds task 102's reservation by scanning every stub reservation. If none matches, an
     * AssertionError names the missing task instead of a null being used later.
     */
    private static StubState.Reservation reservation() {
        for (StubState.Reservation r : StubServer.state().reservations.values()) {
            if (r.taskId == 102) return r;
        }
        throw new AssertionError("task 102 was not taken");
    }

    /** The answer and ready calls the server got, from the given one on, in order. */
    private static List<String> sendCalls(int from) {
        List<String> out = new ArrayList<>();
        // Works on a copy, so the subList and the loop see one fixed set of calls.
        List<String> calls = new ArrayList<>(StubServer.state().calls);
        for (String c : calls.subList(from, calls.size())) {
            // Only answer, ready and media upload calls are kept. Each is cut to what follows the
            // last "/api/", and its reservation id is replaced by R. For example
            // ".../api/v2/reserved_tasks/123/ready" becomes "v2/reserved_tasks/R/ready", so the
            // expected lists don't depend on the id.
            if (c.contains("/reserved_tasks/") || c.contains("/media_files/")) {
                out.add(c.replaceAll(".*/api/", "").replaceFirst("reserved_tasks/\\d+/", "reserved_tasks/R/"));
            }
        }
        return out;
    }

    private static void send(StartMenuActivity main) {
        main.findViewById(R.id.button_send_answers).performClick();
    }

    /**
     * Sends the answers with the request to the given path failing once as a busy server's would,
     * checks the error shown and continues; returns how many calls the server had got when it showed.
     */
    private static int sendFailingOnce(StartMenuActivity main, String path) {
        StubServer.failOnce(path);
        send(main);
        // The error text carries the app's unexpected-error string and the code 503 the failed
        // path got.
        AppDriver.waitFor("the error", 20000, () -> AnswersFlow.dialogMessage() != null
                && AnswersFlow.dialogMessage().startsWith("В процессе отправки возникла ошибка"));
        assertEquals("В процессе отправки возникла ошибка: " + main.getString(R.string.unexpected_error) + " code 503"
                + "\nПопробовать продолжить отправку?", AnswersFlow.dialogMessage());
        // Counted while the error shows, before Continue, so sendCalls from this index returns
        // only what the continued send made.
        int failed = StubServer.state().calls.size();
        AnswersFlow.dialogButton(DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitFor("the answers to be sent", 20000, () -> AnswersFlow.dialogSays(main.getString(R.string.send_answers_success)));
        return failed;
    }

    @Test
    public void answersAreSentWithProgressAndTheTaskBecomesSent() throws Exception {
        StartMenuActivity main = AnswersFlow.openTask(AnswersFlow.TASK_102);
        String[] photos = AnswersFlow.answerTask102(main, 1, 2, "Всё по сроку");
        // Held before sending because sending empties this Media, which the test waits for at the
        // end.
        Media sentPhotos = Storage.getInstance(main).getQustions().get(1).getUserResponse().photoObject;
        int before = StubServer.state().calls.size();

        send(main);
        // The latest dialog right after the tap is the send's progress dialog, kept so its final
        // state can be read.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        AppDriver.waitFor("the answers to be sent", 20000, () -> AnswersFlow.dialogSays(main.getString(R.string.send_answers_success)));

        assertEquals(progress.getMax(), progress.getProgress());
        // The last message is dialog_loading formatted with 2 and 3.
        assertEquals(main.getString(R.string.dialog_loading, 2, 3), shadowOf(progress).getMessage().toString());
        // The expected order is the text answer 10203, then the two photo uploads, then photo
        // answer 10202 with their ids, then the option answer 10201, and ready last.
        assertEquals(List.of("v2/reserved_tasks/R/task_questions/10203", "v3/media_files/photos", "v3/media_files/photos",
                "v3/reserved_tasks/R/task_questions/10202/photo", "v2/reserved_tasks/R/task_questions/10201",
                "v2/reserved_tasks/R/ready"), sendCalls(before));
        StubState.Reservation sent = reservation();
        assertEquals("inReview", sent.status);
        assertEquals(1, sent.answers.get(10201).get("answer").getAsInt());
        assertEquals("Всё по сроку", sent.answers.get(10203).get("answer").getAsString());
        List<JsonElement> ids = new ArrayList<>();
        // The photo answer is an array of file ids. Each must point at an uploaded file whose
        // bytes equal the local photo at the same position.
        sent.answers.get(10202).get("answer").getAsJsonArray().forEach(ids::add);
        assertEquals(2, ids.size());
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(Files.readAllBytes(Paths.get(photos[i])), StubServer.state().files.get(ids.get(i).getAsString()).data);
        }
        assertEquals(TaskItem.TaskStatus.SENT, Storage.getInstance(main).getTaskCache().getStatus(102));
        // Clearing runs after the success, so the test waits up to 5 s for it.
        AppDriver.waitFor("the sent photos' upload cache to be cleared", 5000, () -> sentPhotos.size() == 0);

        // Closing the success message leaves the questions for the new tasks screen.
        AnswersFlow.dialogButton(DialogInterface.BUTTON_POSITIVE);
        AppDriver.idle(300);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NewTaskFragment);
        // The completed tasks show it waiting for the moderator.
        AppDriver.openMenu(main, Composer.MenuSection.COMPLETED);
        AppDriver.waitFor("the completed tasks", 5000, () -> TaskSteps.ids(main).contains(102));
        assertEquals(R.drawable.ico_watch, TaskSteps.imageRes(TaskSteps.row(main, 102), R.id.image_view_completed));
    }

    @Test
    public void aDateAnswerIsSentWithItsTwentyFourHourTime() {
        StartMenuActivity main = AnswersFlow.openTask("Опрос о мобильной связи");
        // Answers the first page with a radio option and the second with the number 450, then
        // passes the third page as it is to reach the date page.
        ListView options = main.findViewById(R.id.q_listview_choice);
        ((CompoundButton) options.getChildAt(0).findViewById(R.id.row_radio_btn)).performClick();
        AnswersFlow.next(main);
        ((EditText) main.findViewById(R.id.edit_text_number)).setText("450");
        AnswersFlow.next(main);
        AnswersFlow.next(main);
        main.findViewById(R.id.edit_text_date).performClick();
        AppDriver.idle(150);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate takes a zero-based month, so 1 is sent as month 02. The time 12:40 must come
        // back in 24-hour form as 12:40:00.
        date.updateDate(2023, 1, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        main.findViewById(R.id.edit_text_time).performClick();
        AppDriver.idle(150);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(12, 40);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AnswersFlow.next(main);

        send(main);
        AppDriver.waitFor("the answers to be sent", 20000, () -> AnswersFlow.dialogSays(main.getString(R.string.send_answers_success)));
        // Reservation 6001 and question 10604 are the stub's ids for this task's date question.
        // Only the start is compared, since nothing after the seconds is fixed by this test.
        String answer = StubServer.state().reservations.get(6001).answers.get(10604).get("answer").getAsString();
        assertTrue(answer, answer.startsWith("2023-02-20 12:40:00"));
    }

    @Test
    public void continueAfterAFailedPhotoAnswerSendsEachPhotoOnce() {
        StartMenuActivity main = AnswersFlow.openTask(AnswersFlow.TASK_102);
        // Fails the photo answer call once, after its photos were uploaded. After Continue, the
        // stored answer must hold two ids and no id twice.
        AnswersFlow.answerTask102(main, 0, 2, "");
        sendFailingOnce(main, "/task_questions/10202/photo");

        StubState.Reservation sent = reservation();
        assertEquals("inReview", sent.status);
        List<String> ids = new ArrayList<>();
        sent.answers.get(10202).get("answer").getAsJsonArray().forEach(id -> ids.add(id.getAsString()));
        assertEquals(2, new HashSet<>(ids).size());
        assertEquals(2, ids.size());
    }

    @Test
    public void afterAnErrorContinueSendsOnlyWhatWasLeft() {
        StartMenuActivity main = AnswersFlow.openTask(AnswersFlow.TASK_102);
        AnswersFlow.answerTask102(main, 0, 2, "");
        // 10201 comes after 10203 and 10202 in the send order, so after Continue only it and ready
        // go out. The answers already accepted stay on the server in their first order.
        int failed = sendFailingOnce(main, "/task_questions/10201");

        assertEquals(List.of("v2/reserved_tasks/R/task_questions/10201", "v2/reserved_tasks/R/ready"), sendCalls(failed));
        StubState.Reservation sent = reservation();
        assertEquals("inReview", sent.status);
        assertEquals(List.of(10203, 10202, 10201), new ArrayList<>(sent.answers.keySet()));
    }
}
