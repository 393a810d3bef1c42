/*
 * Robolectric tests cover the feedback, about and tour screens reached from the side menu, each
 * run against the stub server started in setUp. The feedback tests check two things: a valid
 * message reaches the server with the logged-in user's id and email, and each empty or malformed
 * field brings its own alert with nothing sent. The tour test drives the ViewPager with synthetic
 * touches from tap and swipe, then checks the button's label on the last page and that the button
 * finishes the tour.
 */
package com.evmedex.streetbee.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evmedex.streetbee.AppDriver;
import com.evmedex.streetbee.customviews.TextViewEx;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.evmedex.streetbee.screens.general.TourFragment;
import com.evmedex.streetbee.screens.mainmenu.Composer;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.streetbee.app.R;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GeneralScreensTest {

    @Before
    public void setUp() {
        AppDriver.startServer();
    }

    @Test
    public void feedbackGoesToTheServer() {
        StartMenuActivity main = AppDriver.startLoggedIn();
        AppDriver.openMenu(main, Composer.MenuSection.FEEDBACK);
        EditText email = (EditText) main.findViewById(R.id.edit_text_feedback_email);
        EditText message = (EditText) main.findViewById(R.id.edit_text_feedback_message);
        // The email field is filled in from the logged-in account.
        assertEquals("user@example.com", email.getText().toString());
        message.setText("Не открывается карта");
        main.findViewById(R.id.button_feedback_send).performClick();
        // answerAlert returns the alert's text and dismisses it, so the next steps run on the
        // screen with no dialog open.
        assertEquals(main.getString(R.string.feedback_success), UserSteps.answerAlert());
        assertEquals(1, StubServer.state().feedback.size());
        JsonObject sent = StubServer.state().feedback.get(0);
        // The user id is sent as the string "1", not as a number.
        assertEquals("1", sent.get("userId").getAsString());
        assertEquals("user@example.com", sent.get("email").getAsString());
        assertEquals("Не открывается карта", sent.get("text").getAsString());
        // The message field is cleared only after a successful send.
        assertEquals("", message.getText().toString());
    }

    @Test
    public void feedbackWithEmptyOrWrongFieldsGetsTheAppsMessages() {
        // This test does not log in; the email is cleared anyway, so the first send has both
        // fields empty.
        StartMenuActivity main = AppDriver.startApp();
        AppDriver.openMenu(main, Composer.MenuSection.FEEDBACK);
        EditText email = (EditText) main.findViewById(R.id.edit_text_feedback_email);
        EditText message = (EditText) main.findViewById(R.id.edit_text_feedback_message);
        TextView send = (TextView) main.findViewById(R.id.button_feedback_send);
        email.setText("");
        send.performClick();
        // Each combination gets its own text: both empty gives the combined message, and email
        // alone gives the empty-message one.
        assertEquals(main.getString(R.string.feedback_empty_email_and_msg), UserSteps.answerAlert());
        email.setText("user@example.com");
        send.performClick();
        assertEquals(main.getString(R.string.feedback_empty_message), UserSteps.answerAlert());
        email.setText("");
        message.setText("Текст");
        send.performClick();
        // A message with no email gives the empty-email text.
        assertEquals(main.getString(R.string.feedback_empty_email), UserSteps.answerAlert());
        email.setText("user@example");
        send.performClick();
        // "user@example" is rejected by the app as malformed.
        assertEquals(main.getString(R.string.feedback_wrong_email), UserSteps.answerAlert());
        // None of the four sends reached the server.
        assertTrue(StubServer.state().feedback.isEmpty());
    }

    @Test
    public void aboutShowsTheTextAndVersion() {
        StartMenuActivity main = AppDriver.startApp();
        AppDriver.openMenu(main, Composer.MenuSection.ABOUT);
        TextViewEx about = (TextViewEx) main.findViewById(R.id.text_view_about);
        assertEquals(main.getString(R.string.about_text), about.getText().toString());
        assertEquals("v. 1.0.0", ((TextViewEx) main.findViewById(R.id.text_view_version)).getText().toString());
    }

    @Test
    public void tourGoesThroughFivePagesAndCloses() {
        StartMenuActivity main = AppDriver.startApp();
        AppDriver.openMenu(main, Composer.MenuSection.TOUR);
        // followStarted returns the tour instance that the menu launched, which the checks below
        // drive.
        TourFragment tour = AppDriver.followStarted(main, TourFragment.class);
        ViewPager pager = (ViewPager) tour.findViewById(R.id.pager_tour);
        Button button = (Button) tour.findViewById(R.id.button_tour_skip);
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        // A tap in the middle moves one page forward, here from 0 to 1.
        tap(pager);
        assertEquals(1, pager.getCurrentItem());
        // A right-to-left swipe also moves one page forward, from 1 to 2.
        swipe(pager);
        assertEquals(2, pager.getCurrentItem());
        tap(pager);
        tap(pager);
        // Two taps go from 2 to 4, the last of the five pages.
        assertEquals(4, pager.getCurrentItem());
        // On the last page the button shows its finishing label.
        assertEquals(tour.getString(R.string.tour_complite), button.getText().toString());
        // A tap on the last page stays there; the button closes the tour.
        tap(pager);
        assertEquals(4, pager.getCurrentItem());
        button.performClick();
        assertTrue(tour.isFinishing());

        AppDriver.openMenu(main, Composer.MenuSection.TOUR);
        TourFragment again = AppDriver.followStarted(main, TourFragment.class);
        Button skip = (Button) again.findViewById(R.id.button_tour_skip);
        // A reopened tour starts again with the skip label, so the label is not carried over from
        // the finished run.
        assertEquals(again.getString(R.string.tour_skip), skip.getText().toString());
        assertFalse(again.isFinishing());
        // Skip closes the tour even from the first page.
        skip.performClick();
        assertTrue(again.isFinishing());
    }

    /**
     * Sends a down and an up at the pager's center 50 ms apart, then idles 800 ms so the page
     * change settles before the caller reads getCurrentItem.
     */
    private static void tap(ViewPager pager) {
        long t = SystemClock.uptimeMillis();
        float x = pager.getWidth() / 2f, y = pager.getHeight() / 2f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.idle(800);
    }

    /**
     * Drags from 90% to 10% of the width in ten moves 10 ms apart, ending with an up at 110 ms; on
     * a 1000-px pager x goes 900, 820, ... 100 in 80-px steps.
     */
    private static void swipe(ViewPager pager) {
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f, from = pager.getWidth() * 0.9f, to = pager.getWidth() * 0.1f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    from + (to - from) * i / 10, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to, y, 0));
        AppDriver.idle(800);
    }
}
