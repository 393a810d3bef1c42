/*
 * Checks the user's own task lists, active and completed, as the app shows them from the stub
 * server's reservations. One test takes a task and finds it under the active menu with its
 * progress and countdown, then opens its questions. Another gives a task a latitude only and
 * expects the out-of-reach alert on completing it. The last adds a reservation under review beside
 * the stub's accepted and rejected ones, checks their order, dates and icons, follows a rejection
 * to its reason, then recreates the activity to see the app carry on.
 */
package com.evmedex.streetbee.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.evmedex.streetbee.AppDriver;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.evmedex.streetbee.screens.mainmenu.Composer;
import com.evmedex.streetbee.screens.qustionsform.QuestionsPagerFragment;
import com.evmedex.streetbee.screens.tasks.NewTaskFragment;
import com.evmedex.streetbee.screens.tasks.RejectTextFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import ru.streetbee.app.R;
import stubserver.StubServer;
import stubserver.StubState;

/** The user's own tasks: the active ones and the completed ones. */
@RunWith(RobolectricTestRunner.class)
public class MyTasksTest {

    @Before
    public void setUp() {
        // Every test here needs the stub server running before the app starts.
        AppDriver.startServer();
    }

    @Test
    public void anActiveTaskShowsItsProgressAndCountdownAndOpensItsQuestions() {
        StartMenuActivity main = AppDriver.startLoggedIn();
        TaskSteps.openListTab(main);
        TaskSteps.takeTask(main, 107);
        // Back leaves the task screen so the menu can be opened from the main screen.
        main.onBackPressed();

        AppDriver.openMenu(main, Composer.MenuSection.ACTIVE);
        // Polls for up to 5000 ms until the active list holds task 107 alone, since it is loaded
        // from the server.
        AppDriver.waitFor("the active tasks", 5000, () -> TaskSteps.ids(main).equals(Arrays.asList(107)));
        View row = TaskSteps.row(main, 107);
        assertEquals("Фото ценника на хлеб в любом магазине", TaskSteps.text(row, R.id.textChild));
        // A task just taken has no answered questions, so its progress reads 0%.
        assertEquals("0%", TaskSteps.text(row, R.id.text_view_progress));

        TaskSteps.openTask(main, 107);
        String left = TaskSteps.text(AppDriver.root(main), R.id.text_view_task_view_timer);
        // The countdown has already begun, so the task's hour shows as 00:59 and some seconds; the
        // full text is the failure message.
        assertTrue(left, left.startsWith("00:59:"));
        main.findViewById(R.id.viewer_btn_complete).performClick();
        TaskSteps.waitForScreen(main, QuestionsPagerFragment.class);
    }

    @Test
    public void aTaskWithOnlyItsLatitudeIsOutOfReach() {
        // The task gets a latitude but no longitude; completing it must then bring up the
        // reach-destination alert.
        StubServer.state().tasks.get(107).addProperty("lat", 55.7577);
        StartMenuActivity main = AppDriver.startLoggedIn();
        TaskSteps.openListTab(main);
        TaskSteps.takeTask(main, 107);
        main.findViewById(R.id.viewer_btn_complete).performClick();
        assertEquals(main.getString(R.string.please_reach_destination), TaskSteps.waitForAlert(""));
    }

    @Test
    public void completedTasksShowTheirStatusAndDateAndARejectionItsReason() {
        StubState.Reservation sent = new StubState.Reservation();
        sent.id = 5003;
        sent.taskId = 105;
        sent.userId = "1";
        sent.status = "inReview";
        // 3600_000 ms is one hour, so this reservation is the newest of the three completed ones.
        sent.updated = System.currentTimeMillis() - 3600_000L;
        StubServer.state().reservations.put(sent.id, sent);

        StartMenuActivity main = AppDriver.startLoggedIn();
        AppDriver.openMenu(main, Composer.MenuSection.COMPLETED);
        // Newest first: sent an hour ago, rejected 26 hours ago, accepted 50 hours ago.
        AppDriver.waitFor("the completed tasks", 5000, () -> TaskSteps.ids(main).equals(Arrays.asList(105, 202, 201)));
        // The completed list and the task screen show times as hours, minutes, day, month and
        // year.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.US);
        View rejected = TaskSteps.row(main, 202);
        // Reservation 5002 is the stub's rejected one, so its update time is what the row must
        // show.
        assertEquals(format.format(StubServer.state().reservations.get(5002).updated),
                TaskSteps.text(rejected, R.id.text_view_distance));
        assertEquals(R.drawable.ico_cross, TaskSteps.imageRes(rejected, R.id.image_view_completed));
        assertEquals(R.drawable.ico_check, TaskSteps.imageRes(TaskSteps.row(main, 201), R.id.image_view_completed));
        assertEquals(format.format(sent.updated), TaskSteps.text(TaskSteps.row(main, 105), R.id.text_view_distance));

        TaskSteps.openTask(main, 202);
        View screen = AppDriver.root(main);
        View status = screen.findViewById(R.id.view_view_task_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        // The shadow tells which drawable resource the status background was made from.
        assertEquals(R.drawable.ico_cross_btn, shadowOf(status.getBackground()).getCreatedFromResId());
        assertEquals(format.format(StubServer.state().reservations.get(5002).updated),
                TaskSteps.text(screen, R.id.text_view_end_time));
        // A completed task cannot be taken again, so its accept button is gone.
        assertEquals(View.GONE, screen.findViewById(R.id.viewer_btn_accept).getVisibility());
        screen.findViewById(R.id.text_view_reject_reason).performClick();
        TaskSteps.waitForScreen(main, RejectTextFragment.class);
        assertEquals("На фотографии не видна витрина целиком. Пересните, пожалуйста, с большего расстояния.",
                TaskSteps.text(AppDriver.root(main), R.id.text_view_reject));

        // Turning the device makes the screen anew from what it saved; the app goes on.
        ActivityController<?> host = ReflectionHelpers.getField(shadowOf(main), "controller");
        // Recreate destroys the activity and builds a new one from its saved state, so the old
        // main reference is no longer the screen on show.
        host.recreate();
        // The controller's get returns the new activity; later checks must use it.
        StartMenuActivity turned = (StartMenuActivity) host.get();
        TaskSteps.waitForScreen(turned, NewTaskFragment.class);
    }
}
