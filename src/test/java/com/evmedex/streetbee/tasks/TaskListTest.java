/*
 * Checks the Tasks screen's list tab against the stub server. It covers task 102's row with its
 * texts, distance and three type icons, and a pull-down reload after the server deactivates a
 * task. It also checks that a grouped row reused for another task shows the right icons, and that
 * a favourite's heart survives a reload from the map tab. TaskSteps.row builds each row fresh
 * through the adapter, so what is checked is what the adapter makes from its data, not a view the
 * test clicked.
 */
package com.evmedex.streetbee.tasks;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evmedex.streetbee.AppDriver;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.evmedex.streetbee.screens.mainmenu.Composer;
import com.evmedex.streetbee.utils.Utils;
import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.streetbee.app.R;
import stubserver.StubServer;

/** The Tasks screen's list tab: the server's tasks around the user, pull to refresh, favourites. */
@RunWith(RobolectricTestRunner.class)
public class TaskListTest {

    @Before
    public void setUp() {
        AppDriver.startServer();
    }

    @Test
    public void listShowsTheTasksAroundTheUserAndPullToRefreshReloadsThem() {
        StartMenuActivity main = AppDriver.startApp();
        TaskSteps.openListTab(main);
        View row = TaskSteps.row(main, 102);
        assertEquals("Фото выкладки молочной продукции", TaskSteps.text(row, R.id.textChild));
        assertEquals("Москва, Никольская улица, 10", TaskSteps.text(row, R.id.text_sub_title));
        assertEquals("150 руб.", TaskSteps.text(row, R.id.text_view_price));
        assertEquals("366 м", TaskSteps.text(row, R.id.text_view_distance));
        LinearLayout icons = (LinearLayout) row.findViewById(R.id.viewer_icons_finctions);
        // The count pins the row to three icons, so no extra icon can hide behind the three checks
        // below.
        assertEquals(3, icons.getChildCount());
        assertEquals(R.drawable.icon_photo, TaskSteps.imageRes((ImageView) icons.getChildAt(0)));
        assertEquals(R.drawable.icon_compass, TaskSteps.imageRes((ImageView) icons.getChildAt(1)));
        assertEquals(R.drawable.icon_choice, TaskSteps.imageRes((ImageView) icons.getChildAt(2)));

        // The server drops one task; pulling the list down shows what it has now, within 3 km.
        StubServer.state().tasks.get(103).addProperty("active", false);
        // pullToRefresh returns only after the server has answered one more ongoing-task call and
        // the list has stopped refreshing, so the ids read next are the reloaded ones.
        TaskSteps.pullToRefresh(main);
        assertEquals(Arrays.asList(107, 106, 102, 101, 104), TaskSteps.ids(main));
    }

    @Test
    public void aGroupRowReusedForAnotherTaskShowsThatTasksIcons() {
        StartMenuActivity main = AppDriver.startApp();
        // The Tasks screen opens on the tab used last: here the groups, as an earlier version left it.
        Utils.saveIntToPref(main, "KEY_CURRENT_SELECTED", 1);
        AppDriver.openMenu(main, Composer.MenuSection.TASK);
        // The grouped view is the pull-to-refresh wrapper's inner ExpandableListView, and its
        // adapter builds group and child rows on demand.
        ExpandableListView list = ((PullToRefreshExpandableListView) main.findViewById(R.id.pull_refresh_expandable_list))
                .getRefreshableView();
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        // The shops group's index is found by building each group row in turn and reading its
        // title.
        int shops = 0;
        while (!"Магазины".equals(groups.getGroupView(shops, false, null, list).<TextView>findViewById(R.id.textGroup).getText().toString())) {
            shops++;
        }
        // Each child's row built from scratch is compared with the same child drawn into a view
        // first made for child 0, so a recycled row must drop child 0's icons and show only its
        // own. With no children the loop checks nothing.
        for (int i = 0; i < groups.getChildrenCount(shops); i++) {
            // A fresh view for child 0 is made on each pass, so every comparison starts from the
            // same reused row.
            View reused = groups.getChildView(shops, 0, false, null, list);
            assertEquals(icons(groups.getChildView(shops, i, false, null, list)),
                    icons(groups.getChildView(shops, i, false, reused, list)));
        }
    }

    @Test
    public void heartMarksAFavouriteThatStaysMarked() {
        StartMenuActivity main = AppDriver.startApp();
        TaskSteps.openListTab(main);
        assertEquals(R.drawable.icon_heart_off, TaskSteps.imageRes(TaskSteps.row(main, 101), R.id.image_view_like_image));
        // The click goes to the heart's frame, not to the image inside it.
        TaskSteps.row(main, 101).findViewById(R.id.frame_layout_view_like).performClick();

        // The map tab reloads the tasks; back on the list the heart is still on.
        View mapTab = main.findViewById(R.id.button_task_map);
        // afterMapSearch waits for a new ongoing-task call and for the map's progress bar to hide,
        // so the tasks have been loaded again before the list is reopened.
        TaskSteps.afterMapSearch(main, mapTab::performClick);
        TaskSteps.openListTab(main);
        assertEquals(R.drawable.icon_heart_on, TaskSteps.imageRes(TaskSteps.row(main, 101), R.id.image_view_like_image));
        // Task 102 was never tapped and stays off, so the mark belongs to one task only.
        assertEquals(R.drawable.icon_heart_off, TaskSteps.imageRes(TaskSteps.row(main, 102), R.id.image_view_like_image));
    }

    /**
     * Resource ids of a row's icons, left to right, as TaskSteps.imageRes reads them from each
     * image's drawable.
     */
    private static List<Integer> icons(View row) {
        LinearLayout icons = (LinearLayout) row.findViewById(R.id.viewer_icons_finctions);
        List<Integer> res = new ArrayList<>();
        for (int i = 0; i < icons.getChildCount(); i++) {
            res.add(TaskSteps.imageRes((ImageView) icons.getChildAt(i)));
        }
        return res;
    }
}
