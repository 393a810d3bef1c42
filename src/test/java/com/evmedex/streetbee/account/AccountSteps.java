package com.evmedex.streetbee.account;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evmedex.streetbee.AppDriver;
import com.evmedex.streetbee.login.LoginActivity;
import com.evmedex.streetbee.screens.StartMenuActivity;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import ru.streetbee.app.R;

/** The user's steps that the account and menu tests share. */
public class AccountSteps {

    /** Opens the left menu through the action bar's home button. */
    public static void openMenu(StartMenuActivity main) {
        // The home button toggles the menu, so it is pressed only while the menu is closed.
        if (!main.getSlidingMenu().isMenuShowing()) {
            Shadows.shadowOf(main).clickMenuItem(android.R.id.home);
            run(100);
        }
    }

    /** A guest opens the login screen from the menu's login row. */
    public static LoginActivity openLogin(StartMenuActivity main) {
        openMenu(main);
        main.findViewById(R.id.main_menu_login_container).performClick();
        return AppDriver.followStarted(main, LoginActivity.class);
    }

    /** Logs in through the menu and the app's login screen and hands its result back to the main screen. */
    public static void logIn(StartMenuActivity main, String email, String password) {
        openMenu(main);
        AppDriver.logIn(main, email, password);
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps the menu row at the given position, scrolling it into view first. */
    public static void tapRow(StartMenuActivity main, int position) {
        openMenu(main);
        ListView list = main.findViewById(R.id.lsComposer);
        // Scrolling first gives the row a child view. Its child index is the position minus the
        // first visible position.
        list.setSelection(position);
        run(100);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f;
        // The touch lands mid-width in the lower quarter of the row. For a row from 0 to 80, y is
        // 60.
        float y = row.getBottom() - row.getHeight() / 4f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP follows DOWN after 50 ms, a plain tap rather than a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The list clicks the row after its pressed state; the screen it opens is committed then.
        run(500);
    }

    /** Runs the main looper through the given span of its clock. */
    public static void run(long millis) {
        // Moves only the looper's clock without sleeping, unlike AppDriver.idle. Work from other
        // threads may not have been posted yet.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for a showing dialog whose texts contain the given text. */
    public static Dialog dialogSaying(String text) {
        // A one-slot array lets the lambda hand the matching dialog back.
        Dialog[] found = new Dialog[1];
        AppDriver.waitFor("a dialog saying " + text, 10000, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Texts are joined with line breaks, so the sought text may span more than one
                // view.
                if (d.isShowing() && String.join("\n", AppDriver.texts(d.getWindow().getDecorView()))
                        .contains(text)) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        });
        // Checked again because the dialog was found during the wait and must still be showing
        // when returned.
        assertTrue(found[0].isShowing());
        return found[0];
    }
}
