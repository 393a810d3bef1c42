package com.evmedex.streetbee.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.evmedex.streetbee.AppDriver;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.evmedex.streetbee.screens.mainmenu.Composer;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.streetbee.app.R;


/** The user's steps shared by the user-screen tests: log in, pick a side-menu row, answer dialogs. */
class UserSteps {

    /** The showing alert dialog opened last (not a progress dialog), or null. */
    static AlertDialog shownAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog is an AlertDialog, so without the instanceof check a loading spinner
        // would count as an alert.
        return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog) ? dialog : null;
    }

    /** Waits for an alert with a message, returns the message and closes it with its positive button. */
    static String answerAlert() {
        // Also needs a message: an alert without one, such as a list picker, is not taken.
        AppDriver.waitFor("a message", 5000, () -> shownAlert() != null
                && shadowOf(shownAlert()).getMessage() != null);
        AlertDialog dialog = shownAlert();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        return message;
    }

    /** Taps the side-menu row of the given section and goes on at once, before the screen has loaded. */
    static void tapMenuRow(StartMenuActivity main, Composer.MenuSection section) {
        ListView list = main.findViewById(R.id.lsComposer);
        for (int i = 0; i < list.getCount(); i++) {
            // Only Composer items match; other items in the menu list are passed over.
            if (list.getAdapter().getItem(i) instanceof Composer && ((Composer) list.getAdapter().getItem(i)).id == section) {
                // The position doubles as the row id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no menu row " + section);
    }

    /** The phone gets or loses its Wi-Fi connection. */
    static void online(Activity activity, boolean on) {
        // A null active network means offline; on means a connected Wi-Fi network.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** Waits for the app's message that there is no connection, and closes it. */
    static void answerNoConnection(Activity activity) {
        String text = activity.getString(R.string.no_internet_worning);
        AppDriver.waitFor("the no-connection message", 5000, () -> shownAlert() != null
                && AppDriver.findText(shownAlert().getWindow().getDecorView(), text) != null);
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
    }

    /** Waits until no progress or other dialog is showing. */
    static void waitNoDialog() {
        AppDriver.waitFor("the dialogs to close", 5000, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Null means no dialog was ever shown; progress dialogs count too.
            return d == null || !d.isShowing();
        });
    }
}
