package com.evmedex.streetbee;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evmedex.streetbee.screens.FilterFragment;
import com.evmedex.streetbee.screens.MainMenuListFragment;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.evmedex.streetbee.screens.tasks.NewTaskFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.streetbee.app.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        AppDriver.startServer();
    }

    @Test
    public void splashOpensTheMainScreenWithBothMenus() {
        StartMenuActivity main = AppDriver.startApp();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NewTaskFragment);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof MainMenuListFragment);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.menu_frame_two) instanceof FilterFragment);
        assertNotNull(main.findViewById(R.id.lsComposer));
    }
}
