/*
 * Tests taking a task from the list, giving it up, and the deadline reminders, against a stub
 * server whose reservations the tests read and seed. Taking a task creates reservation 6001 for
 * user 1 on the server, stores the questions' pictures under a name built from the user id, the
 * reservation id and the file, and sets two alarms. Giving it up undoes all three: the
 * reservation, the alarms and the pictures. A guest is sent to log in instead, and a task reserved
 * by someone else meanwhile shows the server's refusal. Helpers read the shadow alarm manager and
 * the one notification shown.
 */
package com.evmedex.streetbee.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.evmedex.streetbee.AppDriver;
import com.evmedex.streetbee.login.LoginActivity;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.evmedex.streetbee.screens.mainmenu.Composer;
import com.evmedex.streetbee.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Arrays;
import java.util.List;

import ru.streetbee.app.R;
import stubserver.StubServer;
import stubserver.StubState;

/** Taking a task, giving it up, and the reminders of its deadline. */
@RunWith(RobolectricTestRunner.class)
public class TakeTaskTest {

    @Before
    public void setUp() {
        // Each test starts the stub server before the app reads tasks or reservations from it.
        AppDriver.startServer();
    }

    @Test
    public void aGuestIsSentToLogInFirst() {
        StartMenuActivity main = AppDriver.startApp();
        TaskSteps.openListTab(main);
        TaskSteps.openTask(main, 102);
        main.findViewById(R.id.viewer_btn_accept).performClick();
        // A guest who taps accept gets the must-log-in alert first.
        TaskSteps.waitForAlert(main.getString(R.string.view_task_shoudl_login_warning));
        TaskSteps.press(DialogInterface.BUTTON_NEGATIVE);
        // The next activity started for a result must be the login screen, and the server must
        // hold no reservation for task 102.
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertNull(StubServer.state().holder(102));
    }

    @Test
    public void takingATaskReservesItDownloadsItsQuestionsAndSetsItsReminders() {
        StartMenuActivity main = AppDriver.startLoggedIn();
        TaskSteps.openListTab(main);
        // Taken before the task, so the expected deadline can be bounded from below.
        long before = System.currentTimeMillis();
        TaskSteps.takeTask(main, 102);

        // The server holds it for the user for the task's 3 hours.
        StubState.Reservation reservation = StubServer.state().holder(102);
        assertEquals("1", reservation.userId);
        assertEquals(6001, reservation.id);
        // 180 * 60_000 = 10,800,000 ms, three hours; the deadline must fall within a minute of
        // that from the time taken.
        assertTrue(Math.abs(reservation.deadline - (before + 180 * 60_000L)) < 60_000L);
        // Its questions' pictures are on the device, and the screen counts down.
        for (String picture : Arrays.asList("q_10201.png", "q_10202.png")) {
            // The path joins the questions folder, the user id 1, the reservation id 6001 and the
            // picture name, giving 16001q_10201.png for the first picture.
            assertTrue(picture, new File(Utils.getAppQuestionsDir() + "1" + 6001 + picture).isFile());
        }
        View screen = AppDriver.root(main);
        assertEquals(View.GONE, screen.findViewById(R.id.viewer_btn_accept).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewer_btn_give_up).getVisibility());
        // A three-hour task seen just after taking it reads 02:59 and some seconds.
        assertTrue(TaskSteps.text(screen, R.id.text_view_task_view_timer).startsWith("02:59:"));
        // A reminder 15 minutes before the deadline, and one at it.
        List<ShadowAlarmManager.ScheduledAlarm> alarms = scheduled(main);
        assertEquals(2, alarms.size());
        // 15 * 60_000 = 900,000 ms, so the first alarm is fifteen minutes before the deadline,
        // allowing one second either way.
        assertTrue(Math.abs(reservation.deadline - 15 * 60_000L - alarms.get(0).triggerAtTime) <= 1000);
        assertTrue(Math.abs(reservation.deadline - alarms.get(1).triggerAtTime) <= 1000);

        // Back on the list and reloaded, the taken task is listed once, among the user's own.
        main.onBackPressed();
        TaskSteps.pullToRefresh(main);
        // After a refresh the taken task must appear once in the list, not twice.
        assertEquals(1, Collections.frequency(TaskSteps.ids(main), 102));
        AppDriver.openMenu(main, Composer.MenuSection.ACTIVE);
        // Polls for up to 5000 ms until the active list shows task 102 alone.
        AppDriver.waitFor("the active tasks", 5000, () -> TaskSteps.ids(main).equals(Arrays.asList(102)));
    }

    @Test
    public void theRemindersNotifyBeforeAndAtTheDeadline() {
        StartMenuActivity main = AppDriver.startLoggedIn();
        TaskSteps.openListTab(main);
        TaskSteps.takeTask(main, 107);
        List<ShadowAlarmManager.ScheduledAlarm> reminders = scheduled(main);
        // Firing the earliest alarm must post the fifteen-minutes-left text; firing the next must
        // post the time-is-up text.
        alarms(main).fireAlarm(reminders.get(0));
        assertEquals("До окончания задания «Фото ценника на хлеб в любом магазине» осталось 15 мин.", notification(main));
        alarms(main).fireAlarm(reminders.get(1));
        assertEquals("Время на выполнение задания «Фото ценника на хлеб в любом магазине» истекло", notification(main));
    }

    @Test
    public void givingUpATaskFreesIt() {
        StartMenuActivity main = AppDriver.startLoggedIn();
        TaskSteps.openListTab(main);
        TaskSteps.takeTask(main, 102);
        main.findViewById(R.id.viewer_btn_give_up).performClick();
        // waitForAlert is given the start of the question and returns the alert's full text, which
        // is then compared.
        assertEquals("Отказаться от задания?", TaskSteps.waitForAlert("Отказаться"));
        TaskSteps.press(DialogInterface.BUTTON_POSITIVE);

        AppDriver.waitFor("the task to be vacant", 5000,
                () -> main.findViewById(R.id.viewer_btn_accept).getVisibility() == View.VISIBLE);
        assertNull(StubServer.state().holder(102));
        // Giving up removes reservation 6001 from the server, not only its holder link.
        assertFalse(StubServer.state().reservations.containsKey(6001));
        assertEquals(View.GONE, main.findViewById(R.id.viewer_btn_give_up).getVisibility());
        // The reminders are cancelled along with the reservation.
        assertTrue(alarms(main).getScheduledAlarms().isEmpty());
        // The pictures are deleted after the screen updates, so the check polls for up to 5000 ms.
        AppDriver.waitFor("the pictures to be deleted", 5000,
                () -> !new File(Utils.getAppQuestionsDir() + "16001q_10201.png").exists());
    }

    @Test
    public void aTaskSomeoneElseTookMeanwhileShowsTheServersAnswer() {
        StartMenuActivity main = AppDriver.startLoggedIn();
        TaskSteps.openListTab(main);
        TaskSteps.openTask(main, 102);
        // Another user's ongoing reservation is put in after the task screen opened, so the screen
        // still offers accept and the server refuses only on the request.
        StubState.Reservation other = new StubState.Reservation();
        other.id = 5100;
        other.taskId = 102;
        other.userId = "2";
        other.status = "ongoing";
        // The other reservation's deadline is one hour ahead, so it is still running.
        other.deadline = System.currentTimeMillis() + 3600_000L;
        StubServer.state().reservations.put(other.id, other);

        main.findViewById(R.id.viewer_btn_accept).performClick();
        // The confirmation alert comes first; the server's refusal appears only after it is
        // accepted.
        TaskSteps.waitForAlert("На выполнение задания у вас будет");
        TaskSteps.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Задание уже взял другой пользователь", TaskSteps.waitForAlert("Задание уже"));
        TaskSteps.press(DialogInterface.BUTTON_NEGATIVE);
        // After the refusal the accept button stays and no reminders were set.
        assertEquals(View.VISIBLE, main.findViewById(R.id.viewer_btn_accept).getVisibility());
        assertTrue(alarms(main).getScheduledAlarms().isEmpty());
    }

    private static ShadowAlarmManager alarms(StartMenuActivity main) {
        return shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarms set, earliest first. */
    private static List<ShadowAlarmManager.ScheduledAlarm> scheduled(StartMenuActivity main) {
        // Copies the shadow's list so that sorting it cannot touch the shadow's own list.
        List<ShadowAlarmManager.ScheduledAlarm> list = new ArrayList<>(alarms(main).getScheduledAlarms());
        Collections.sort(list);
        return list;
    }

    /** The text of the app's notification showing last. */
    private static String notification(StartMenuActivity main) {
        // The wait lets the alarm's receiver post its notification before the list is read.
        AppDriver.idle(200);
        List<Notification> shown = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertNotNull(shown);
        // Exactly one notification is expected, so after the second alarm the first must no longer
        // be listed beside it.
        assertEquals(1, shown.size());
        return shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
