/*
 * Starts the app on its map tab and checks, against the stub server, what its pins, clusters and
 * buttons do. Task 102 and its neighbours 101 and 103 are tapped by their coordinates through
 * TaskSteps.tapMap. The balloon that opens is read back and clicked to reach a task's screen or a
 * group's screen. Each step that makes the map search again goes through TaskSteps.afterMapSearch,
 * which waits for the server to answer one more ongoing-task call. The server's stored tasks are
 * deactivated to check that a refresh drops their pins or their count.
 */
package com.evmedex.streetbee.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evmedex.streetbee.AppDriver;
import com.evmedex.streetbee.data.TaskItem;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.evmedex.streetbee.screens.tasks.ViewTaskFragment;
import com.evmedex.streetbee.screens.tasks.ViewTaskGroupFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.streetbee.app.R;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.MapView;
import stubserver.StubServer;

/** The Tasks screen's map tab: pins and clusters with their balloons, the map's buttons. */
@RunWith(RobolectricTestRunner.class)
public class TaskMapTest {

    // Task 102 (Никольская улица, 10), 366 m from where the app puts a user it cannot locate.
    private static final double LAT_102 = 55.7574, LON_102 = 37.624;
    // Its neighbours 101 (Тверская улица, 7) and 103 (Мясницкая улица, 24).
    private static final double LAT_101 = 55.7577, LON_101 = 37.6125, LAT_103 = 55.7646, LON_103 = 37.6376;

    @Before
    public void setUp() {
        AppDriver.startServer();
    }

    @Test
    public void pinsAndClustersOpenTheirTaskOrGroupFromTheirBalloon() {
        StartMenuActivity main = startOnMap();
        MapView map = (MapView) main.findViewById(R.id.map);
        // The app opens the map at zoom 13, and the zoom checks below count from it.
        assertEquals(13f, map.getMapController().getZoomCurrent(), 0);

        TaskSteps.tapMap(map, LAT_102, LON_102);
        assertEquals(Arrays.asList("Фото выкладки молочной продукции", "Москва, Никольская улица, 10", "150 руб."),
                AppDriver.texts(map));
        // Clicking the balloon opens the task's details, and waitForScreen waits up to 5 s for
        // that fragment in the content frame.
        balloon(map).performClick();
        TaskSteps.waitForScreen(main, ViewTaskFragment.class);
        assertEquals("Фото выкладки молочной продукции", TaskSteps.text(AppDriver.root(main), R.id.text_view_task_view_title));
        // Going back makes the map search again, so the back press is wrapped to wait for that
        // search.
        TaskSteps.afterMapSearch(main, main::onBackPressed);

        // One level out, 102 shares a pin with its two neighbours.
        map = (MapView) main.findViewById(R.id.map);
        View minus = main.findViewById(R.id.button_map_minus);
        TaskSteps.afterMapSearch(main, minus::performClick);
        // Zoom 12 is one level below the start, the level at which the three tasks share one pin.
        assertEquals(12f, map.getMapController().getZoomCurrent(), 0);
        // The group's pin stands on one of its tasks.
        TaskSteps.tapMap(map, LAT_101, LON_101);
        // Whichever of the three points holds the cluster's pin answers the tap, and each further
        // tap is tried only while no balloon text has appeared.
        if (AppDriver.texts(map).isEmpty()) TaskSteps.tapMap(map, LAT_102, LON_102);
        if (AppDriver.texts(map).isEmpty()) TaskSteps.tapMap(map, LAT_103, LON_103);
        // The cluster's balloon gives only the count of its tasks.
        assertEquals(Arrays.asList("Группа: 3 заданий"), AppDriver.texts(map));
        balloon(map).performClick();
        TaskSteps.waitForScreen(main, ViewTaskGroupFragment.class);
        // The group list's order is not part of the check, so its ids are sorted first.
        assertEquals(Arrays.asList(101, 102, 103), sorted(groupIds(main)));
        TaskSteps.afterMapSearch(main, main::onBackPressed);

        map = (MapView) main.findViewById(R.id.map);
        // The plus button is checked against the zoom in effect after coming back, and it is given
        // only 300 ms of idling rather than a wait for a search.
        float zoom = map.getMapController().getZoomCurrent();
        main.findViewById(R.id.button_map_plus).performClick();
        AppDriver.idle(300);
        assertEquals(zoom + 1, map.getMapController().getZoomCurrent(), 0);
    }

    @Test
    public void centreOnMeRefreshAndTheTasksWithoutAddress() {
        StartMenuActivity main = startOnMap();
        MapView map = (MapView) main.findViewById(R.id.map);
        // deviceAt sets the last known GPS location in Robolectric's location manager, and the
        // centre button must move the map there to within one millionth of a degree.
        TaskSteps.deviceAt(main, 55.7640, 37.6370);
        View centre = main.findViewById(R.id.button_map_center);
        TaskSteps.afterMapSearch(main, centre::performClick);
        MapController controller = map.getMapController();
        assertEquals(55.7640, controller.getMapCenter().getLat(), 1e-6);
        assertEquals(37.6370, controller.getMapCenter().getLon(), 1e-6);
        // Tapping the device's own point opens the user's balloon rather than a task's.
        TaskSteps.tapMap(map, 55.7640, 37.6370);
        assertEquals(Arrays.asList("Вы здесь"), AppDriver.texts(map));

        // The no-address button opens a group of the tasks that have no place on the map, here 106
        // and 107.
        main.findViewById(R.id.button_global_quest).performClick();
        TaskSteps.waitForScreen(main, ViewTaskGroupFragment.class);
        assertEquals(Arrays.asList(106, 107), sorted(groupIds(main)));
        assertTrue(AppDriver.texts(AppDriver.root(main)).contains("Задания без адреса"));
        TaskSteps.afterMapSearch(main, main::onBackPressed);

        // The server has no tasks without an address any more: refresh, and the button says so.
        StubServer.state().tasks.get(106).addProperty("active", false);
        StubServer.state().tasks.get(107).addProperty("active", false);
        View refresh = main.findViewById(R.id.button_map_task_refrashe);
        TaskSteps.afterMapSearch(main, refresh::performClick);
        assertEquals("0", TaskSteps.text(AppDriver.root(main), R.id.button_global_quest));
        main.findViewById(R.id.button_global_quest).performClick();
        assertEquals("Заданий без адреса нет", TaskSteps.waitForAlert("Заданий"));
        TaskSteps.press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void closeInTheRefreshedTasksArePinned() {
        StartMenuActivity main = startOnMap();
        MapView map = (MapView) main.findViewById(R.id.map);
        // The device is put 0.001 degrees north of task 102, about 111 m, so centring on it brings
        // 102 into view.
        TaskSteps.deviceAt(main, LAT_102 + 0.001, LON_102);
        View centre = main.findViewById(R.id.button_map_center);
        TaskSteps.afterMapSearch(main, centre::performClick);
        View plus = main.findViewById(R.id.button_map_plus);
        // Three presses, each waited for as a new search, take the zoom from 13 to 14, 15 and 16;
        // the loop variable names the level each press reaches.
        for (int zoom = 14; zoom <= 16; zoom++) {
            TaskSteps.afterMapSearch(main, plus::performClick);
        }
        assertEquals(16f, map.getMapController().getZoomCurrent(), 0);
        TaskSteps.tapMap(map, LAT_102, LON_102);
        // At zoom 16 task 102 has a pin of its own, so its balloon starts with its title.
        assertEquals("Фото выкладки молочной продукции", AppDriver.texts(map).get(0));

        // The server drops the task: after a refresh its pin is gone.
        StubServer.state().tasks.get(102).addProperty("active", false);
        View refresh = main.findViewById(R.id.button_map_task_refrashe);
        TaskSteps.afterMapSearch(main, refresh::performClick);
        TaskSteps.tapMap(map, LAT_102, LON_102);
        // After the refresh the same tap opens nothing and yields no text at all.
        assertEquals(Collections.emptyList(), AppDriver.texts(map));
    }

    /** Starts the app, which opens on the map, and waits for its first search. */
    private static StartMenuActivity startOnMap() {
        StartMenuActivity main = AppDriver.startApp();
        // The no-address button reading 2 marks that the first search has come back with its two
        // tasks, 106 and 107, and 300 ms more of idling follow.
        AppDriver.waitFor("the tasks without address", 5000,
                () -> "2".equals(TaskSteps.text(AppDriver.root(main), R.id.button_global_quest)));
        AppDriver.idle(300);
        return main;
    }


    /** The balloon showing over the map: the map view's last child. */
    private static View balloon(MapView map) {
        return map.getChildAt(map.getChildCount() - 1);
    }

    private static List<Integer> groupIds(StartMenuActivity main) {
        // Ids of the group screen's rows, in the list's order, read from each row's TaskItem.
        ListAdapter rows = ((ListView) main.findViewById(R.id.list_view_group)).getAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            ids.add(((TaskItem) rows.getItem(i)).getId());
        }
        return ids;
    }

    private static List<Integer> sorted(List<Integer> ids) {
        // A copy is sorted, so the list passed in is left unchanged.
        List<Integer> copy = new ArrayList<>(ids);
        Collections.sort(copy);
        return copy;
    }
}
