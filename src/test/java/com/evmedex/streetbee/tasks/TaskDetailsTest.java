/*
 * Drives the app from its start menu to task 102's details and checks the texts, icon and buttons
 * that a vacant task shows. It then opens the task's picture and its full map. Before the map
 * button is pressed, a package named ru.yandex.yandexmaps is registered in Robolectric's package
 * manager. The test then checks the map balloon's texts and the geo intent that the app starts.
 */
package com.evmedex.streetbee.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evmedex.streetbee.AppDriver;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.evmedex.streetbee.screens.tasks.MapViewFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import ru.streetbee.app.R;
import ru.yandex.yandexmapkit.MapView;

/** A task's details screen and its full map. */
@RunWith(RobolectricTestRunner.class)
public class TaskDetailsTest {

    @Before
    public void setUp() {
        AppDriver.startServer();
    }

    @Test
    public void detailsShowTheTaskItsPictureAndItsFullMap() {
        StartMenuActivity main = AppDriver.startApp();
        TaskSteps.openListTab(main);
        TaskSteps.openTask(main, 102);
        View screen = AppDriver.root(main);
        assertEquals("Фото выкладки молочной продукции", TaskSteps.text(screen, R.id.text_view_task_view_title));
        assertEquals("Супермаркет «Никольский»\nМосква, Никольская улица, 10 (366 м)",
                TaskSteps.text(screen, R.id.text_view_task_view_address));
        assertEquals("150 руб.", TaskSteps.text(screen, R.id.text_view_task_view_price));
        assertEquals("Сфотографируйте холодильник с молочной продукцией.",
                TaskSteps.text(screen, R.id.text_view_task_view_description));
        // The countdown is shown as hours, minutes and seconds, so 03:00:00 is three hours.
        assertEquals("03:00:00", TaskSteps.text(screen, R.id.text_view_task_view_timer));
        LinearLayout icons = (LinearLayout) screen.findViewById(R.id.viewer_icons_finctions);
        // Only the first icon is checked here, and TaskSteps.imageRes reads the resource its
        // drawable was created from.
        assertEquals(R.drawable.icon_photo, TaskSteps.imageRes((ImageView) icons.getChildAt(0)));
        // A vacant task: it can be taken, and it has no status yet.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.viewer_btn_accept).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.view_view_task_status).getVisibility());

        // Opening the picture shows its container at once, but the bitmap arrives later, so the
        // image's drawable is waited for for up to 5 s.
        screen.findViewById(R.id.linear_layout_task_view_image_btn_open).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linear_layout_task_view_image_opened_container).getVisibility());
        ImageView picture = (ImageView) screen.findViewById(R.id.image_view_view_task_img_full);
        AppDriver.waitFor("the task's picture", 5000, () -> picture.getDrawable() != null);

        // The full map, with the Yandex Maps app on the device to hand the place on to.
        PackageInfo yandexMaps = new PackageInfo();
        yandexMaps.packageName = "ru.yandex.yandexmaps";
        // The package is registered before the click, so the app sees that app as installed when
        // it looks.
        shadowOf(main.getPackageManager()).installPackage(yandexMaps);
        screen.findViewById(R.id.viewer_map).performClick();
        TaskSteps.waitForScreen(main, MapViewFragment.class);
        MapView map = (MapView) main.findViewById(R.id.viewer_map);
        // tapMap taps 5 px above the task's point, where its pin stands, and the balloon that
        // opens is read back.
        TaskSteps.tapMap(map, 55.7574, 37.624);
        assertEquals(Arrays.asList("Фото выкладки молочной продукции", "Москва, Никольская улица, 10", "150 руб."),
                AppDriver.texts(map));
        main.findViewById(R.id.button_open_yandex_map).performClick();
        // Robolectric records the intents the activity starts instead of launching them, so the
        // app's hand-off can be read here.
        Intent geo = shadowOf(main).getNextStartedActivity();
        assertNotNull(geo);
        // The point is written with six decimals, so 55.7574 becomes 55.757400 and 37.624 becomes
        // 37.624000.
        assertEquals("geo:55.757400,37.624000", geo.getDataString());
    }
}
