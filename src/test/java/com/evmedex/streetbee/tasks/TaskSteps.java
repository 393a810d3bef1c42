package com.evmedex.streetbee.tasks;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evmedex.streetbee.AppDriver;
import com.evmedex.streetbee.data.TaskItem;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.streetbee.app.R;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;
import stubserver.StubServer;

/** The user's steps shared by the task-screen tests. */
public class TaskSteps {

    /** The screen shown in the main content frame. */
    static Fragment screen(StartMenuActivity main) {
        // Whatever fragment currently fills the main content frame.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Waits until the main content frame shows a screen of the given class. */
    static void waitForScreen(StartMenuActivity main, Class<?> type) {
        // The class's simple name only labels the timeout message. The idle lets the new screen's
        // views settle.
        AppDriver.waitFor(type.getSimpleName(), 5000, () -> type.isInstance(screen(main)));
        AppDriver.idle(300);
    }

    /** The task list showing on the screen (list tab, active or completed tasks). */
    static ListView list(StartMenuActivity main) {
        // The pull-to-refresh widget holds the real ListView under android.R.id.list.
        return (ListView) main.findViewById(R.id.pull_refresh_list).findViewById(android.R.id.list);
    }

    static ListAdapter rows(StartMenuActivity main) {
        // The cast holds only while the ListView wraps its adapter for header or footer views. The
        // wrapped adapter's positions exclude those rows.
        return ((HeaderViewListAdapter) list(main).getAdapter()).getWrappedAdapter();
    }

    /** The task ids of the list's rows, top first. */
    public static List<Integer> ids(StartMenuActivity main) {
        List<Integer> ids = new ArrayList<>();
        ListAdapter rows = rows(main);
        for (int i = 0; i < rows.getCount(); i++) {
            ids.add(((TaskItem) rows.getItem(i)).getId());
        }
        return ids;
    }

    /** The row of the given task as the list draws it. */
    public static View row(StartMenuActivity main, int taskId) {
        // indexOf gives -1 for a task not shown. The error then lists the ids that are shown.
        int position = ids(main).indexOf(taskId);
        if (position < 0) {
            throw new AssertionError("no row for task " + taskId + " in " + ids(main));
        }
        // A null convertView makes the adapter build a new row. The returned view is not the one
        // on screen.
        return rows(main).getView(position, null, list(main));
    }

    /** Opens the given task from the list showing, and returns when its details show. */
    static void openTask(StartMenuActivity main, int taskId) {
        row(main, taskId).performClick();
        AppDriver.waitFor("the task's details", 5000, () -> main.findViewById(R.id.text_view_task_view_title) != null);
        AppDriver.idle(300);
    }

    /** A finger pulls the task list down from its top and lets go; returns when the list is reloaded. */
    public static void pullToRefresh(StartMenuActivity main) {
        // Counted before the gesture, so searches made earlier cannot satisfy the wait.
        int before = searches();
        // The list needs a measured width, since the drag runs down its horizontal middle.
        AppDriver.waitFor("the task list on the screen", 5000, () -> main.findViewById(R.id.pull_refresh_list) != null
                && main.findViewById(R.id.pull_refresh_list).isShown() && main.findViewById(R.id.pull_refresh_list).getWidth() > 0);
        PullToRefreshListView view = main.findViewById(R.id.pull_refresh_list);
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // Down at y=10 near the top, moves in 20 px steps from 30 to 390, up at 400: a 390 px
        // pull. Event times grow with y for a steady drag.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 400; y += 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, 400, 0));
        // Done only when a new search was answered and the widget has left its refreshing state.
        AppDriver.waitFor("the reloaded list", 5000, () -> searches() > before && !view.isRefreshing());
    }

    /** Opens the list tab of the Tasks screen and waits for the server's tasks. */
    public static void openListTab(StartMenuActivity main) {
        AppDriver.waitFor("the task tabs", 5000, () -> main.findViewById(R.id.button_task_list) != null);
        main.findViewById(R.id.button_task_list).performClick();
        // An empty answer from the server would time out here, since at least one row is required.
        AppDriver.waitFor("the task list", 5000, () -> main.findViewById(R.id.pull_refresh_list) != null
                && rows(main).getCount() > 0);
    }

    static String text(View root, int id) {
        return ((android.widget.TextView) root.findViewById(id)).getText().toString();
    }

    public static int imageRes(View root, int id) {
        return imageRes((ImageView) root.findViewById(id));
    }

    static int imageRes(ImageView image) {
        // Robolectric's shadow gives the resource id the drawable was created from.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** The showing alert dialog opened last, or null. */
    static AlertDialog shownAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed latest dialog counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Waits for a dialog with the given message start, and returns its message. */
    static String waitForAlert(String messageStart) {
        // Allows 20000 ms, longer than the other waits.
        AppDriver.waitFor("a dialog \"" + messageStart + "\"", 20000, () -> shownAlert() != null
                && shadowOf(shownAlert()).getMessage() != null
                && shadowOf(shownAlert()).getMessage().toString().startsWith(messageStart));
        return shadowOf(shownAlert()).getMessage().toString();
    }

    /** Presses a button (DialogInterface.BUTTON_...) of the showing dialog. */
    static void press(int button) {
        // Throws if no dialog is showing. Callers wait for one first.
        shownAlert().getButton(button).performClick();
        AppDriver.idle(300);
    }

    /** Opens the task from the list, takes it as the logged-in user and closes the final message. */
    public static void takeTask(StartMenuActivity main, int taskId) {
        openTask(main, taskId);
        main.findViewById(R.id.viewer_btn_accept).performClick();
        // Taking a task shows two dialogs in turn: the time limit to confirm, then the final
        // message.
        waitForAlert("На выполнение задания у вас будет");
        press(DialogInterface.BUTTON_POSITIVE);
        waitForAlert(main.getString(R.string.dialog_info_text));
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Where the device is: what the location providers last reported. */
    static void deviceAt(StartMenuActivity main, double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider's last location is set.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Taps the map just above the given point, where a pin standing on it is. */
    static void tapMap(MapView map, double lat, double lon) {
        ScreenPoint p = map.getMapController().getScreenPoint(new GeoPoint(lat, lon));
        // 5 px above the point, where a pin standing on it is drawn. Down and up come 50 ms apart,
        // a short tap.
        float x = p.getX(), y = p.getY() - 5;
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppDriver.idle(200);
    }

    /** Does what the user does, then waits for the map's search for the tasks it shows to end. */
    static void afterMapSearch(StartMenuActivity main, Runnable action) {
        int before = searches();
        action.run();
        // The progress bar must exist and be hidden, besides a new search having been answered.
        AppDriver.waitFor("the map's search", 5000, () -> searches() > before
                && main.findViewById(R.id.progress_bar_map) != null
                && main.findViewById(R.id.progress_bar_map).getVisibility() != View.VISIBLE);
        AppDriver.idle(200);
    }

    /** How many searches the server has answered: each ends with the user's ongoing tasks. */
    static int searches() {
        // Every search ends with a request for the ongoing tasks, so counting that request counts
        // searches. The count runs over a copy of the call log.
        return Collections.frequency(new ArrayList<>(StubServer.state().calls), "GET /api/v1/getOngoingTaskList");
    }
}
