package com.evmedex.streetbee;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evmedex.streetbee.login.LoginActivity;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.evmedex.streetbee.screens.mainmenu.Composer;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.streetbee.app.R;
import stubserver.StubServer;

/**
 * Plays the host's part for the tests and the start example: runs the stand-in server, starts the
 * app's activities as the system would, and lets the main looper and the background threads run.
 */
public class AppDriver {

    /**
     * Resets the stand-in server's state and forgets the app's singletons, which hold the previous
     * test's application: each test starts as a new process would.
     */
    public static void startServer() {
        // Waiting comes before the reset. Otherwise the previous test's threads could still write
        // into the server or storage after this test has set them up.
        awaitPreviousTest();
        StubServer.start().reset();
        // The previous test's background saves may already have written into this test's default
        // folder, so the app's storage is a folder that only this test knows.
        ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getTempDirectory().createIfNotExists("external-storage"));
        forgetProcess();
    }

    /**
     * Clears each singleton's static "instance" field, so the next getInstance builds it again for
     * the current application. A class without that field fails the test at once.
     */
    private static void forgetProcess() {
        forget(com.evmedex.streetbee.data.Storage.class);
        forget(com.evmedex.streetbee.webapi.RequestQueue.class);
        forget(com.evmedex.streetbee.screens.tasks.notifications.NotificationUtils.class);
        // The remote-config singleton is cleared as well, so a restart reads the server's current
        // flags instead of the ones held from before.
        forget(com.google.firebase.remoteconfig.FirebaseRemoteConfig.class);
    }

    /** Starts the app again as a new process would, with what it saved before. */
    public static StartMenuActivity restartApp() {
        // Only the singletons are forgotten, not the server state or the storage folder, so what
        // the app saved survives the restart.
        forgetProcess();
        return startApp();
    }

    /**
     * Waits, up to a few seconds, for the previous test's background work (task cache saves,
     * downloads, requests) to end: it would otherwise write that test's task cache into this
     * test's storage, where the reservation ids, which start again at each reset, would find
     * another task's questions.
     */
    private static void awaitPreviousTest() {
        // The wait is capped at 3000 ms, polled every 20 ms. After that the test goes on even if
        // work is still running.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end && appCodeRunsElsewhere()) {
            sleep(20);
        }
    }

    private static boolean appCodeRunsElsewhere() {
        // The calling thread is skipped because it always has app frames: AppDriver itself is in
        // the app's package.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread()) continue;
            for (StackTraceElement frame : thread.getValue()) {
                // A thread counts as busy when any frame of its stack is in the app's package or
                // the androidquery library.
                if (frame.getClassName().startsWith("com.evmedex.streetbee.")
                        || frame.getClassName().startsWith("com.androidquery.")) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void forget(Class<?> singleton) {
        try {
            // Works only on a static field named "instance". A missing field becomes an
            // AssertionError, so a renamed field shows at once.
            java.lang.reflect.Field field = singleton.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper for the given time, in small steps, letting other threads post to it; on
     * a slow machine it goes on until the looper's clock has gone as far too.
     */
    public static void idle(long millis) {
        // Two clocks are involved. Wall time lets background threads do their work, and the
        // looper's clock fires delayed posts. The loop runs at least once, even for 0.
        long end = System.currentTimeMillis() + millis;
        long looperEnd = SystemClock.uptimeMillis() + millis;
        do {
            // Each step moves the looper 50 ms but sleeps only 20 ms. So idle(300) ends on the
            // wall clock after at most about 15 steps, and the looper has moved about 750 ms by
            // then.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(20);
        } while (System.currentTimeMillis() < end || SystemClock.uptimeMillis() < looperEnd);
    }

    /** Runs the main looper until the condition holds; fails after the given time. */
    public static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before any step. A condition that already holds returns without
        // running the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(20);
        }
    }

    /** Starts the activity with a copy of the intent, as the system hands over its extras. */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start and resume. idle(100) then lets what
        // those posted run before the caller looks at the screen.
        ActivityController<T> controller = Robolectric.buildActivity(type, parceled(intent)).setup();
        idle(100);
        return controller.get();
    }

    /** A copy of the intent through a parcel, as one process hands an intent to another. */
    public static Intent parceled(Intent intent) {
        if (intent == null) return null;
        // Going through a parcel means the activity gets rebuilt extras, not the caller's objects.
        // A value that can't be parcelled fails here.
        Parcel p = Parcel.obtain();
        try {
            intent.writeToParcel(p, 0);
            // Rewinds to the start; otherwise reading would begin where writing ended.
            p.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(p);
        } finally {
            // Recycled in finally, so the parcel goes back to the pool even when reading throws.
            p.recycle();
        }
    }

    /** Starts the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T followStarted(Activity from, Class<T> expected) {
        // getNextStartedActivity takes the intent off the queue, so a second call sees the one
        // started after it.
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + next);
        }
        return launch(expected, next);
    }

    /** Starts the app and logs in as the seed user. */
    public static StartMenuActivity startLoggedIn() {
        StartMenuActivity main = startApp();
        logIn(main, "user@example.com", "secret");
        return main;
    }

    /** Logs in through the menu's login row and the app's own login screen, and hands its result back. */
    public static void logIn(StartMenuActivity main, String email, String password) {
        main.findViewById(R.id.main_menu_login_container).performClick();
        LoginActivity login = followStarted(main, LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_login)).setText(email);
        ((EditText) login.findViewById(R.id.et_pass)).setText(password);
        login.findViewById(R.id.button_login).performClick();
        // The login screen finishing marks the end of the request; 10 s allows for the server's
        // reply.
        waitFor("the login screen to close", 10000, login::isFinishing);
        // Nothing delivers the login screen's result to the main screen unless it is passed on
        // here.
        returnResult(login, main);
    }

    /** Gives the finished activity's result to the activity that started it, as the system does. */
    public static void returnResult(Activity finished, Activity caller) {
        // The finished activity's own intent stands for the request; its result code and data are
        // read from the finished activity.
        Shadows.shadowOf(caller).receiveResult(finished.getIntent(), Shadows.shadowOf(finished).getResultCode(),
                Shadows.shadowOf(finished).getResultIntent());
        // As on a device, memory may be collected while the requests that the result started wait for their replies.
        System.gc();
        idle(300);
    }

    /** Taps the side-menu row of the given section. */
    public static void openMenu(StartMenuActivity main, Composer.MenuSection section) {
        ListView list = (ListView) main.findViewById(R.id.lsComposer);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Rows that are not Composer items are skipped; the first row with the section is
            // tapped.
            if (item instanceof Composer && ((Composer) item).id == section) {
                // The row view comes fresh from the adapter, so the row need not be laid out or
                // scrolled into view.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle(300);
                return;
            }
        }
        throw new AssertionError("no menu row " + section);
    }

    /** Starts the app from its launcher activity and returns the main screen it opens. */
    public static StartMenuActivity startApp() {
        SplashScreen splash = launch(SplashScreen.class, new Intent());
        // Peeks rather than takes, leaving the intent for followStarted to consume and check.
        waitFor("the splash screen to open the main screen", 5000,
                () -> Shadows.shadowOf(splash).peekNextStartedActivity() != null);
        return followStarted(splash, StartMenuActivity.class);
    }

    public static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The texts that the screen shows, in view order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // An invisible or gone view is left out together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Texts are trimmed and blank ones dropped, so empty labels don't appear in the list.
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The shown TextView with the given text, or null. */
    public static TextView findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // Exact match with no trimming, unlike texts(). The search is depth-first and returns the
        // first match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView t = findText(g.getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    public static void savePng(View view, File file) throws Exception {
        // A view not yet laid out has width or height 0. It is drawn at 480 x 800 instead, since
        // createBitmap rejects a zero size.
        int width = view.getWidth() > 0 ? view.getWidth() : 480;
        int height = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates the folder, e.g. target/, if it doesn't exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag rather than dropping it; the caller's loop still goes
            // on.
            Thread.currentThread().interrupt();
        }
    }
}
