/*
 * Robolectric tests of the app's start. Each test resets the stub server through
 * AppDriver.startServer, starts the app from SplashScreen, and checks the main screen's fragments,
 * the calls and state the server recorded, and the dialogs shown. Tests that pause, stop or
 * recreate the main screen use the private startApp, which follows the splash screen's intent into
 * an ActivityController rather than a bare activity. Server values such as versions and remote
 * config are set before the start, or before restartApp, so the start reads them. Waits go through
 * AppDriver.waitFor and AccountSteps.run, which drive the main looper while background requests
 * finish.
 */
package com.evmedex.streetbee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import com.evmedex.streetbee.account.AccountSteps;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.screens.FilterFragment;
import com.evmedex.streetbee.screens.MainMenuListFragment;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.evmedex.streetbee.screens.tasks.NewTaskFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import ru.streetbee.app.R;
import stubserver.StubServer;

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
        // The splash screen told the server what the device can do; a guest's device is known by its
        // push token.
        assertEquals(1, StubServer.state().capabilities.size());
        // There is exactly one device entry, so the map's first entry is the one the splash screen
        // sent.
        Map.Entry<String, Map<String, String>> device = StubServer.state().capabilities.entrySet().iterator().next();
        assertTrue(device.getKey().startsWith("device:"));
        // containsAll lets the splash screen send more capabilities than these seven without
        // failing the test.
        assertTrue(device.getValue().keySet().containsAll(Arrays.asList(
                "gps", "compass", "photo", "video", "audio", "accelerometer", "gyroscope")));
        // The server's tasks reach storage in the background, so the test polls the map until it
        // is no longer empty rather than checking it once.
        AppDriver.waitFor("the server's tasks", 5000,
                () -> !Storage.getInstance(main).getAvalibleTasksMap().isEmpty());
    }

    @Test
    public void aPlainFileWhereTheOldFolderWasIsKeptAndTheStartGoesOn() throws Exception {
        // On a device an exception on any of the app's threads ends the app.
        List<Throwable> crashes = new ArrayList<>();
        // The default handler is replaced so that exceptions on background threads are collected
        // in crashes; the finally block puts the host's handler back for later tests.
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // A plain file, not a folder, is created under external storage with the name
            // streetbee.
            File old = new File(Environment.getExternalStorageDirectory(), "streetbee");
            assertTrue(old.createNewFile());
            // Counting the completed tasks of AsyncTask's shared pool before the start lets the
            // wait below tell when a new task has finished and the pool is idle again.
            ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            long done = background.getCompletedTaskCount();
            StartMenuActivity main = AppDriver.startApp();
            assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NewTaskFragment);
            AppDriver.waitFor("the splash screen's cleanup", 5000,
                    () -> background.getCompletedTaskCount() > done && background.getActiveCount() == 0);
            // Comparing with an empty list, rather than asserting isEmpty, puts any caught
            // exceptions into the failure message.
            assertEquals(new ArrayList<Throwable>(), crashes);
            // The file must still be a plain file after the cleanup has run.
            assertTrue(old.isFile());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(host);
        }
    }

    @Test
    public void locationUpdatesComeBackWhenTheUserReturnsToTheApp() {
        ActivityController<StartMenuActivity> main = startApp();
        ShadowLocationManager location = Shadows.shadowOf(
                (LocationManager) main.get().getSystemService(Context.LOCATION_SERVICE));
        // Stopping the main screen must remove every GPS request; restarting and resuming it must
        // register one again.
        main.pause().stop();
        assertTrue(location.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        main.restart().start().resume();
        assertFalse(location.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void newVersionDialogShowsWhenTheAppIsBelowTheServersVersions() {
        // The second value, 1.2.0, is the version that the dialog's title must end with.
        StubServer.setVersions("1.1.0", "1.2.0");
        StartMenuActivity main = AppDriver.startApp();
        // The check starts 4 s after the main screen shows; memory may be collected before its reply.
        AccountSteps.run(3500);
        // System.gc runs on each poll, so the reply must still arrive after memory has been
        // collected.
        AppDriver.waitFor("the version check", 20000, () -> {
            System.gc();
            return StubServer.state().calls.contains("GET /api/v1/versions");
        });
        // The dialog is found by the message that the server's versions reply holds under
        // update_required_message; its title must be the new_version_title string followed
        // directly by the version.
        Dialog dialog = AccountSteps.dialogSaying(
                StubServer.state().versions.get("update_required_message").getAsString());
        assertTrue(AppDriver.texts(dialog.getWindow().getDecorView())
                .contains(main.getString(R.string.new_version_title) + "1.2.0"));
    }

    @Test
    public void theNewVersionDialogStillOpensTheStoreAfterARotation() {
        StubServer.setVersions("1.1.0", "1.2.0");
        ActivityController<StartMenuActivity> main = startApp();
        AccountSteps.run(3500);
        String message = StubServer.state().versions.get("update_required_message").getAsString();
        AppDriver.waitFor("the version check", 20000, () -> {
            System.gc();
            return StubServer.state().calls.contains("GET /api/v1/versions");
        });
        AccountSteps.dialogSaying(message);
        // recreate destroys and rebuilds the main screen as a rotation does; the dialog must show
        // again, and its positive button must act through the new activity.
        main.recreate();
        AlertDialog dialog = (AlertDialog) AccountSteps.dialogSaying(message);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AccountSteps.run(100);
        // The data of the started intent must be the app's store page for its package.
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=ru.streetbee.app"),
                Shadows.shadowOf(main.get()).getNextStartedActivity().getData());
    }

    /** Starts the app from its splash screen, as AppDriver does, with the main screen's lifecycle in hand. */
    private static ActivityController<StartMenuActivity> startApp() {
        SplashScreen splash = AppDriver.launch(SplashScreen.class, new Intent());
        AppDriver.waitFor("the splash screen to open the main screen", 5000,
                () -> Shadows.shadowOf(splash).peekNextStartedActivity() != null);
        // The splash screen's intent goes through a parcel, as between processes, before the
        // controller creates, starts and resumes the activity.
        ActivityController<StartMenuActivity> main = Robolectric.buildActivity(StartMenuActivity.class,
                AppDriver.parceled(Shadows.shadowOf(splash).getNextStartedActivity())).setup();
        AppDriver.idle(100);
        return main;
    }

    @Test
    public void theRemoteConfigBannerShowsWhenItsFlagIsOnAndOpensItsLink() {
        String text = "Вышла новая версия приложения";
        StubServer.setRemoteConfig("android_old_streetbee_new_version_banner_text", text);
        StubServer.setRemoteConfig("android_old_streetbee_new_version_link", "market://details?id=ru.streetbee.app");
        StartMenuActivity main = AppDriver.startApp();
        // With the show flag not yet set, no showing dialog may contain the banner text.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing() && AppDriver.texts(d.getWindow().getDecorView()).contains(text));
        }

        // Setting the flag does not change the running app; restartApp drops the singletons,
        // remote config among them, so the new start reads the flag again.
        StubServer.setRemoteConfig("android_old_streetbee_show_new_version_banner", "true");
        main = AppDriver.restartApp();
        AlertDialog banner = (AlertDialog) AccountSteps.dialogSaying(text);
        banner.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AccountSteps.run(100);
        // The positive button must start ACTION_VIEW with the configured link from the restarted
        // main screen.
        Intent market = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=ru.streetbee.app"), market.getData());
    }

    @Test
    public void aMessageInTheStartIntentShowsAsADialog() {
        // The main screen is launched directly, without the splash screen, with a message extra
        // and a reserved task id; the message must come up in a dialog.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartMenuActivity.class)
                .putExtra("NOTIFICATION_MSG", "Ваш отчёт по заданию принят")
                .putExtra("TASK_RESERVED_ID", 5001);
        AppDriver.launch(StartMenuActivity.class, intent);
        AccountSteps.dialogSaying("Ваш отчёт по заданию принят");
    }
}
