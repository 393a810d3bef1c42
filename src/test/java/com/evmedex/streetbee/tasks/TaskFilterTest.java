package com.evmedex.streetbee.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.RadioButton;

import com.evmedex.streetbee.AppDriver;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.evmedex.streetbee.screens.mainmenu.Composer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import ru.streetbee.app.R;

/** The filter panel: place, radius and order of the task list. */
@RunWith(RobolectricTestRunner.class)
public class TaskFilterTest {

    @Before
    public void setUp() {
        AppDriver.startServer();
    }

    @Test
    public void placeRadiusAndOrderChangeTheListAndAreKept() {
        StartMenuActivity main = AppDriver.startApp();
        TaskSteps.openListTab(main);
        // A guest has no profile addresses: both are greyed out.
        RadioButton address1 = radio(main, R.id.radio_filter_address1);
        assertFalse(address1.isEnabled());
        assertEquals("Адрес 1 (укажите в профиле)", address1.getText().toString());
        // The colour is compared as the resolved colour int, not as a resource id.
        assertEquals(main.getResources().getColor(R.color.grey_font), address1.getCurrentTextColor());

        // Logged in, the profile's addresses can be chosen; the list's order is still the nearest first.
        AppDriver.logIn(main, "user@example.com", "secret");
        TaskSteps.openListTab(main);
        // The profile's addresses come after login without blocking, so this polls until the radio
        // is enabled.
        AppDriver.waitFor("the profile's addresses", 5000, address1::isEnabled);
        assertEquals("Тверская улица, 13", address1.getText().toString());
        assertTrue(radio(main, R.id.radio_filter_nearest).isChecked());

        // The filter panel opens from the options menu. Its radios are then found by id.
        shadowOf(main).clickMenuItem(R.id.filter);
        choose(main, R.id.radio_filter_km10);
        // Within 10 km all seven tasks show, nearest first.
        assertList(main, 107, 106, 102, 101, 103, 104, 105);
        choose(main, R.id.radio_filter_costly);
        // The order changes to the highest price first, with the same seven tasks.
        assertList(main, 105, 103, 101, 104, 102, 107, 106);
        // Within 3 km of address 2 (улица Арбат, 25) the cafe on Мясницкая and the mall are too far.
        choose(main, R.id.radio_filter_address2);
        // The address is chosen before the radius. The costly order from before stays in force.
        choose(main, R.id.radio_filter_km3);
        assertList(main, 101, 104, 102, 107, 106);

        // Away to the active tasks and back: the list and the panel are as the user left them.
        AppDriver.openMenu(main, Composer.MenuSection.ACTIVE);
        AppDriver.openMenu(main, Composer.MenuSection.TASK);
        TaskSteps.openListTab(main);
        assertList(main, 101, 104, 102, 107, 106);
        assertTrue(radio(main, R.id.radio_filter_address2).isChecked());
        assertTrue(radio(main, R.id.radio_filter_km3).isChecked());
        // The order was not chosen again after coming back, so it must have been kept with the
        // place and radius.
        assertTrue(radio(main, R.id.radio_filter_costly).isChecked());
    }

    @Test
    public void theChosenOrderStillShowsWhenTheAppRestartsOnTheMap() {
        StartMenuActivity main = AppDriver.startApp();
        TaskSteps.openListTab(main);
        shadowOf(main).clickMenuItem(R.id.filter);
        choose(main, R.id.radio_filter_costly);

        StartMenuActivity again = AppDriver.restartApp();
        // After a restart the app opens on the map search, yet the order chosen earlier is still
        // checked.
        assertTrue(radio(again, R.id.radio_filter_map_search).isChecked());
        assertTrue(radio(again, R.id.radio_filter_costly).isChecked());
        assertFalse(radio(again, R.id.radio_filter_nearest).isChecked());
    }

    private static RadioButton radio(StartMenuActivity main, int id) {
        return (RadioButton) main.findViewById(id);
    }

    /** Taps a choice in the filter panel. */
    private static void choose(StartMenuActivity main, int id) {
        radio(main, id).performClick();
        // Gives the click's handlers and any reload 200 ms to run before the next step.
        AppDriver.idle(200);
    }

    /** Waits for the list to show the given tasks, top first. */
    private static void assertList(StartMenuActivity main, Integer... ids) {
        // On timeout waitFor throws AssertionError. Asserting again makes the failure show the
        // expected and actual lists instead of a bare timeout.
        try {
            AppDriver.waitFor("the list " + Arrays.asList(ids), 5000, () -> TaskSteps.ids(main).equals(Arrays.asList(ids)));
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(ids), TaskSteps.ids(main));
        }
    }
}
