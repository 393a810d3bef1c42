/*
 * Every helper acts through views and dialogs as the user would, letting app time pass after each
 * tap with AppDriver.idle so posted work runs. tap waits 150 ms, and next and prev add another
 * 150. Screens are told apart by the fragment in content_frame, and a question page is the child
 * fragment in the pager's frame. Dialogs are read as the latest AlertDialog, counted only while it
 * is still showing. Task rows are found by matching TaskItem titles in the pull-to-refresh list's
 * adapter, with waits because the list fills from the stub server.
 */
package com.evmedex.streetbee.questions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evmedex.streetbee.AppDriver;
import com.evmedex.streetbee.data.TaskItem;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.evmedex.streetbee.screens.qustionscheck.QuestionCheckListFragment;
import com.evmedex.streetbee.screens.qustionsform.QuestionsPagerFragment;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.robolectric.shadows.ShadowAlertDialog;

import ru.streetbee.app.R;

/** The user's steps shared by the question tests: log in, take a task, open its questions, move between them. */
class QuestionSteps {

    /**
     * The task title used both to find the task's row and in the deadline message.
     */
    static final String TASK_101 = "Проверка магазина «Продукты у дома»";

    /** Logs in through the app's login screen, takes the task from the task list and opens its questions. */
    static StartMenuActivity openTaskQuestions(String title) {
        StartMenuActivity main = AppDriver.startLoggedIn();
        // From the task list, the task is opened and accepted. The confirm dialog is closed with
        // its positive button, and so is the info dialog shown once the questions are downloaded.
        // Then the complete button opens page 1.
        main.findViewById(R.id.button_task_list).performClick();
        openRow(main, title);
        tap(main.findViewById(R.id.viewer_btn_accept));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        AppDriver.waitFor("the task's questions to download", 15000,
                () -> dialogSays(main.getString(R.string.dialog_info_text)));
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        tap(main.findViewById(R.id.viewer_btn_complete));
        AppDriver.waitFor("the first question", 5000, () -> page(main) != null);
        return main;
    }

    /** Taps the row of the task in the task list on the screen. */
    static void openRow(StartMenuActivity main, String title) {
        // Waits until the list exists and holds the row, since it can still be loading.
        AppDriver.waitFor("the task in the list", 10000, () -> list(main) != null && position(list(main), title) >= 0);
        ListView list = list(main);
        // Clicks a row view freshly built by the adapter, so the row need not be laid out on
        // screen. This relies on the row's own click handling, not on the ListView's item click.
        list.getAdapter().getView(position(list, title), null, list).performClick();
        AppDriver.idle(300);
    }

    static ListView list(StartMenuActivity main) {
        View v = main.findViewById(R.id.pull_refresh_list);
        // Null when the list isn't on screen, which waitFor treats as not ready yet.
        return v == null ? null : ((PullToRefreshListView) v).getRefreshableView();
    }

    static int position(ListView list, String title) {
        ListAdapter adapter = list.getAdapter();
        // Skips items that are not TaskItems, and gives -1 if the adapter is missing or no title
        // matches.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof TaskItem && title.equals(((TaskItem) item).getTitle())) return i;
        }
        return -1;
    }

    static Fragment screen(StartMenuActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The question page on the screen, or null. */
    static Fragment page(StartMenuActivity main) {
        Fragment pager = screen(main);
        // Null unless the content is the questions pager.
        return pager instanceof QuestionsPagerFragment
                ? pager.getChildFragmentManager().findFragmentById(R.id.frame_qustions) : null;
    }

    /** Opens question n (1-based) from the start of the questions: Next on the unchecked first one ends at the check list, whose row opens it. */
    static void goToQuestion(StartMenuActivity main, int n) {
        next(main);
        assertTrue(screen(main) instanceof QuestionCheckListFragment);
        ListView rows = (ListView) main.findViewById(R.id.check_q_list);
        // Rows are zero-based, so question 11 is at position 10. The wait compares the title,
        // which assumes this task's twelve questions.
        rows.performItemClick(rows.getAdapter().getView(n - 1, null, rows), n - 1, n - 1);
        AppDriver.waitFor("question " + n, 5000, () -> page(main) != null && ("Вопрос " + n + " из 12").equals(title(main)));
    }

    static String title(StartMenuActivity main) {
        return ((TextView) AppDriver.root(main).findViewById(R.id.text_view_title)).getText().toString();
    }

    static void assertPage(StartMenuActivity main, int number, String title) {
        assertEquals("Вопрос " + number + " из 12", title(main));
        // The progress bar's value is the page number.
        assertEquals(number, ((ProgressBar) main.findViewById(R.id.q_progress_bar)).getProgress());
        assertEquals(title, ((TextView) main.findViewById(R.id.q_main_qustion_text)).getText().toString());
    }

    static void tap(View view) {
        view.performClick();
        AppDriver.idle(150);
    }

    /** Taps the view showing the text, or its nearest parent that takes taps. */
    static void tap(StartMenuActivity main, String text) {
        // Climbs from the text to the first ancestor with a click listener, for labels that take
        // no taps themselves.
        View view = findText(AppDriver.root(main), text);
        assertNotNull("no \"" + text + "\" on the screen", view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        tap(view);
    }

    static void type(StartMenuActivity main, int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
        AppDriver.idle(100);
    }

    static String text(StartMenuActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static void next(StartMenuActivity main) {
        tap(main.findViewById(R.id.q_pager_btn_next));
        AppDriver.idle(150);
    }

    static void prev(StartMenuActivity main) {
        tap(main.findViewById(R.id.q_pager_btn_prev));
        AppDriver.idle(150);
    }

    static AlertDialog shownDialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog stays reachable after it closes, so a closed one counts as none.
        return d != null && d.isShowing() ? d : null;
    }

    static boolean dialogSays(String message) {
        AlertDialog d = shownDialog();
        // contentEquals compares the String with the shadow's CharSequence message by content, and
        // no shown dialog gives false.
        return d != null && message.contentEquals(shadowOf(d).getMessage());
    }

    static void dialogButton(int which) {
        // Waits before the click so the dialog has appeared, and after it so the button's work has
        // run.
        AppDriver.idle(100);
        AlertDialog d = shownDialog();
        assertNotNull("a dialog", d);
        d.getButton(which).performClick();
        AppDriver.idle(150);
    }

    /** Asserts that the app's message about a wrong answer shows, and closes it. */
    static void assertRefused(StartMenuActivity main) {
        AppDriver.idle(100);
        // A missing dialog compares as null, so a failure shows that nothing was shown. The
        // message is closed with the negative button.
        assertEquals(main.getString(R.string.qustion_number_incorrect_format),
                shownDialog() == null ? null : String.valueOf(shadowOf(shownDialog()).getMessage()));
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
    }

    /** The check mark of the option showing the text. */
    static CompoundButton option(StartMenuActivity main, String text) {
        // The option's row is the text's parent, and its mark is a radio button or, failing that,
        // a check box.
        View row = (View) findText(AppDriver.root(main), text).getParent();
        View mark = row.findViewById(R.id.row_radio_btn);
        return (CompoundButton) (mark != null ? mark : row.findViewById(R.id.row_check_box));
    }

    static TextView findText(View view, String text) {
        return AppDriver.findText(view, text);
    }
}
