/*
 * Checks the start menu's rows for a guest and then for a logged-in user: which sections appear,
 * in which order, and what tapping each one does. SCREENS gives the fragment class each section is
 * expected to open. tapEachRow walks the list, taps every row, and compares the shown fragment and
 * the next started activity against that map. Rows the caller names as inert must change nothing,
 * and the tour row must start an activity instead.
 */
package com.evmedex.streetbee.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.evmedex.streetbee.AppDriver;
import com.evmedex.streetbee.login.AgreementFragment;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.evmedex.streetbee.screens.general.AboutFragment;
import com.evmedex.streetbee.screens.general.FeedbackFragment;
import com.evmedex.streetbee.screens.general.ResolutionFragment;
import com.evmedex.streetbee.screens.general.TourFragment;
import com.evmedex.streetbee.screens.mainmenu.Composer;
import com.evmedex.streetbee.screens.mainmenu.Composer.MenuSection;
import com.evmedex.streetbee.screens.tasks.ActiveTaskListFragment;
import com.evmedex.streetbee.screens.tasks.CompletedTaskListFragment;
import com.evmedex.streetbee.screens.tasks.NewTaskFragment;
import com.evmedex.streetbee.screens.user.ProfileFragment;
import com.evmedex.streetbee.screens.user.ScoreFragment;
import com.evmedex.streetbee.screens.user.StatisticFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import ru.streetbee.app.R;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * Sections missing from this map, such as NOT_LOGINED and EXIT, must be passed to tapEachRow
     * as inert. Otherwise SCREENS.get returns null and the isInstance check throws a
     * NullPointerException.
     */
    private static final Map<MenuSection, Class<?>> SCREENS = new EnumMap<>(MenuSection.class);

    static {
        SCREENS.put(MenuSection.TASK, NewTaskFragment.class);
        SCREENS.put(MenuSection.ACTIVE, ActiveTaskListFragment.class);
        SCREENS.put(MenuSection.COMPLETED, CompletedTaskListFragment.class);
        SCREENS.put(MenuSection.PROFILE, ProfileFragment.class);
        SCREENS.put(MenuSection.STATISTIC, StatisticFragment.class);
        SCREENS.put(MenuSection.SCORE, ScoreFragment.class);
        SCREENS.put(MenuSection.RESOLUTION, ResolutionFragment.class);
        SCREENS.put(MenuSection.ABOUT, AboutFragment.class);
        SCREENS.put(MenuSection.AGREEMENT, AgreementFragment.class);
        SCREENS.put(MenuSection.FEEDBACK, FeedbackFragment.class);
        SCREENS.put(MenuSection.TOUR, TourFragment.class);
    }

    @Before
    public void setUp() {
        AppDriver.startServer();
    }

    @Test
    public void eachRowOpensItsScreenAndAGuestsRowsDiffer() {
        StartMenuActivity main = AppDriver.startApp();
        // A guest's greyed task rows and the "log in" hint row do nothing.
        assertEquals(Arrays.asList(MenuSection.TASK, MenuSection.ACTIVE, MenuSection.COMPLETED,
                MenuSection.NOT_LOGINED, MenuSection.ABOUT, MenuSection.AGREEMENT, MenuSection.TOUR,
                MenuSection.FEEDBACK), tapEachRow(main, MenuSection.ACTIVE, MenuSection.COMPLETED,
                MenuSection.NOT_LOGINED));

        // The same activity is reused after login, so the second walk sees the rows the menu
        // rebuilt for the logged-in user.
        AccountSteps.logIn(main, "user@example.com", "secret");
        // Logged in, the account rows and the exit row (which asks first) come in.
        assertEquals(Arrays.asList(MenuSection.TASK, MenuSection.ACTIVE, MenuSection.COMPLETED,
                MenuSection.PROFILE, MenuSection.STATISTIC, MenuSection.SCORE, MenuSection.RESOLUTION,
                MenuSection.ABOUT, MenuSection.AGREEMENT, MenuSection.TOUR, MenuSection.FEEDBACK,
                MenuSection.EXIT), tapEachRow(main, MenuSection.EXIT));
    }

    /** Taps every row and checks what it opens; returns the rows in their order. */
    private static List<MenuSection> tapEachRow(StartMenuActivity main, MenuSection... inert) {
        ListView list = main.findViewById(R.id.lsComposer);
        List<MenuSection> rows = new ArrayList<>();
        for (int position = 0; position < list.getCount(); position++) {
            MenuSection row = ((Composer) list.getAdapter().getItem(position)).id;
            rows.add(row);
            // The fragment shown before the tap is kept so the checks can tell a replaced screen
            // from an untouched one by identity.
            Object before = content(main);
            AccountSteps.tapRow(main, position);
            // getNextStartedActivity removes the intent it returns, so each row's check sees only
            // what that row's tap started.
            Intent started = Shadows.shadowOf(main).getNextStartedActivity();
            if (Arrays.asList(inert).contains(row)) {
                assertSame(row + " changes nothing", before, content(main));
                assertNull(row + " starts nothing", started);
            } else if (row == MenuSection.TOUR) {
                // The tour opens by starting an activity, so its row is checked by the started
                // component's class name, not by the content fragment.
                assertEquals(TourFragment.class.getName(), started.getComponent().getClassName());
            } else {
                // The screen must be a new instance of the expected class. For TASK, whose screen
                // may already be showing, tapping must still put up a fresh fragment, because a
                // kept one fails the != before test.
                assertTrue(row + " opens its screen, not " + content(main),
                        SCREENS.get(row).isInstance(content(main)) && content(main) != before);
                assertNull(row + " starts nothing", started);
            }
        }
        return rows;
    }

    private static Object content(StartMenuActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
