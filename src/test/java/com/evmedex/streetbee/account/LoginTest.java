/*
 * Robolectric tests that drive the start menu and the login activity against the stub server. They
 * cover registration with email confirmation and the mail-app choice, logging in, an activity
 * result that must log nobody in, error and password-reset dialogs, the terms page and logging
 * out. Each test starts the stub server first and then the app. The checks read both the app's
 * Storage and StubServer.state(), so the screen, the stored user and the server's record must
 * agree. Private helpers register a fake mail app, open dialogs, find a menu row's position and
 * read the fragment shown.
 */
package com.evmedex.streetbee.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evmedex.streetbee.AppDriver;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.login.AgreementFragment;
import com.evmedex.streetbee.login.EmailConfirmFragment;
import com.evmedex.streetbee.login.LoginActivity;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.evmedex.streetbee.screens.mainmenu.Composer;
import com.evmedex.streetbee.screens.mainmenu.Composer.MenuSection;
import com.evmedex.streetbee.screens.tasks.NewTaskFragment;
import com.evmedex.streetbee.screens.user.ProfileFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;

import ru.streetbee.app.R;
import stubserver.StubServer;
import stubserver.StubState;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Before
    public void setUp() {
        AppDriver.startServer();
    }

    @Test
    public void registerConfirmTheEmailAndGoOnLoggedInToTheProfile() {
        StartMenuActivity main = AppDriver.startApp();
        // The app is registered before the confirm screen opens, so the "Open" choice can list it
        // as the mail app for a gmail.com address.
        ComponentName gmail = installMailApp(main, "com.google.android.gm");
        LoginActivity login = AccountSteps.openLogin(main);
        login.findViewById(R.id.tv_registration).performClick();
        AccountSteps.run(100);
        AccountSteps.type(login, R.id.et_login, "new.agent@gmail.com");
        AccountSteps.type(login, R.id.et_pass, "honey7");
        AccountSteps.type(login, R.id.et_code, "BEE1");
        login.findViewById(R.id.button_reg).performClick();
        // The stub server must have created the account by the time the confirm fragment shows;
        // the user object read next is kept so its id can be compared with the stored one at the
        // end.
        AppDriver.waitFor("the email-confirm screen", 5000, () -> content(login) instanceof EmailConfirmFragment);
        StubState.User user = StubServer.state().userByEmail("new.agent@gmail.com");
        assertEquals("honey7", user.password);
        assertEquals("new.agent@gmail.com", ((TextView) login.findViewById(R.id.tv_email)).getText().toString());

        // "Open" offers the mail app that fits the address, then the browser, then cancel.
        AlertDialog choice = openMailChoice(login);
        assertEquals(3, choice.getListView().getCount());
        // Item 0 is the installed mail app, so the activity started next must belong to its
        // package.
        Shadows.shadowOf(choice).clickOnItem(0);
        assertEquals(gmail.getPackageName(),
                Shadows.shadowOf(login).getNextStartedActivity().getComponent().getPackageName());
        // The choice is opened again for the second entry instead of reusing the dialog already
        // clicked.
        Shadows.shadowOf(openMailChoice(login)).clickOnItem(1);
        Intent browser = Shadows.shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://gmail.com/"), browser.getData());

        login.findViewById(R.id.tv_complete).performClick();
        assertTrue(login.isFinishing());
        // The result of the finished login is handed to the start menu here; only then can the
        // profile be expected there.
        AppDriver.returnResult(login, main);
        AppDriver.waitFor("the profile", 10000, () -> content(main) instanceof ProfileFragment);
        // The user id stored on the device must be the id the stub server gave the new account.
        assertEquals(user.id, Storage.getInstance(main).getUser().getUserId());
        assertEquals("new.agent@gmail.com", ((TextView) main.findViewById(R.id.main_menu_user_name)).getText().toString());
    }

    @Test
    public void logInShowsTheUserAndFetchesThePersonalInfo() {
        StartMenuActivity main = AppDriver.startApp();
        AccountSteps.logIn(main, "user@example.com", "secret");
        // The personal info is fetched after login, so the test waits until the stored name
        // matches the server's name before checking the menu.
        AppDriver.waitFor("the personal info", 5000,
                () -> "Иван Петров".equals(Storage.getInstance(main).getUser().getPersanalInfo().getName()));
        assertEquals("user@example.com", ((TextView) main.findViewById(R.id.main_menu_user_name)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_menu_user_container).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.main_menu_login_container).getVisibility());
        assertTrue(content(main) instanceof NewTaskFragment);
        // The server's call log proves the app made the request, not only that a name was stored.
        assertTrue(StubServer.state().calls.contains("POST /api/v1/getPersonalInfo"));
    }

    @Test
    public void theLocationServicesResolutionLogsNobodyIn() {
        StartMenuActivity main = AppDriver.startApp();
        Object tasks = content(main);
        // Google Play services' resolution screen gives back OK and no data.
        main.onActivityResult(9000, Activity.RESULT_OK, null);
        // Idling the main looper runs anything the result posted, so a late switch of screen or
        // login state would show before the checks.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The same fragment object, not just one of the same class, proves the screen was not
        // replaced.
        assertSame(tasks, content(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_menu_login_container).getVisibility());
    }

    @Test
    public void wrongOrMissingInputShowsTheServersOrTheAppsMessage() {
        StartMenuActivity main = AppDriver.startApp();
        LoginActivity login = AccountSteps.openLogin(main);
        // With both fields empty, the message comes from the app's own resources; the server's
        // text appears only after a real attempt.
        login.findViewById(R.id.button_login).performClick();
        AccountSteps.dialogSaying(login.getString(R.string.logint_empty_pass_login));

        AccountSteps.type(login, R.id.et_login, "user@example.com");
        AccountSteps.type(login, R.id.et_pass, "wrong");
        login.findViewById(R.id.button_login).performClick();
        AccountSteps.dialogSaying("Неверный email или пароль");
        // A refused login keeps the login activity open so the user can retry.
        assertFalse(login.isFinishing());

        // The forgot-password dialog is found by its title; an unknown address must show the
        // server's "not found" text.
        Dialog forgot = openForgotPassword(login);
        ((EditText) forgot.findViewById(R.id.edit_text_forgot_pass_email)).setText("nobody@example.com");
        ((AlertDialog) forgot).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AccountSteps.dialogSaying("Пользователь с таким email не найден");
    }

    @Test
    public void forgotPasswordSendsTheEmail() {
        StartMenuActivity main = AppDriver.startApp();
        LoginActivity login = AccountSteps.openLogin(main);
        Dialog forgot = openForgotPassword(login);
        ((EditText) forgot.findViewById(R.id.edit_text_forgot_pass_email)).setText("user@example.com");
        ((AlertDialog) forgot).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AccountSteps.dialogSaying(login.getString(R.string.forgot_pass_restored));
        // Exactly one reset request is recorded, and it is for the typed address.
        assertEquals(Arrays.asList("user@example.com"), StubServer.state().passwordResets);
    }

    @Test
    public void termsShowTheServersText() {
        StartMenuActivity main = AppDriver.startApp();
        AccountSteps.tapRow(main, position(main, MenuSection.AGREEMENT));
        assertTrue(content(main) instanceof AgreementFragment);
        WebView web = main.findViewById(R.id.webView1);
        // The terms arrive from the server, so the test waits until the web view has received data
        // through loadDataWithBaseURL and then compares that data with the server's text.
        AppDriver.waitFor("the terms", 5000, () -> Shadows.shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertEquals(StubServer.state().terms, Shadows.shadowOf(web).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void logOutFromTheMenuAfterTheConfirmDialog() {
        StartMenuActivity main = AppDriver.startApp();
        AccountSteps.logIn(main, "user@example.com", "secret");
        AccountSteps.tapRow(main, position(main, MenuSection.EXIT));
        Dialog confirm = AccountSteps.dialogSaying(main.getString(R.string.dialog_logout_warning));
        ((AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Logging out clears the stored login flag and leaves an empty user id, not null. It also
        // brings back the login container and removes the exit row, which position reports as -1.
        AccountSteps.run(500);
        assertFalse(Storage.getInstance(main).getUser().getIsLogged());
        assertEquals("", Storage.getInstance(main).getUser().getUserId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_menu_login_container).getVisibility());
        assertEquals(-1, position(main, MenuSection.EXIT));
        assertTrue(content(main) instanceof NewTaskFragment);
    }

    /** Makes a mail app with the given package known to the device: it sends text and launches. */
    private static ComponentName installMailApp(StartMenuActivity main, String packageName) {
        // The activity gets a SEND filter for text/plain in the default category, so queries for
        // mail apps find it, and a MAIN/LAUNCHER filter so it can be launched.
        ComponentName app = new ComponentName(packageName, packageName + ".MailActivity");
        ShadowPackageManager pm = Shadows.shadowOf(main.getPackageManager());
        pm.addActivityIfNotPresent(app);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            send.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The MIME type is a fixed literal, so the checked exception is turned into an
            // AssertionError rather than declared.
            throw new AssertionError(e);
        }
        pm.addIntentFilterForActivity(app, send);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(app, launcher);
        return app;
    }

    private static AlertDialog openMailChoice(LoginActivity login) {
        login.findViewById(R.id.button_open).performClick();
        AccountSteps.run(100);
        // The newest alert dialog after tapping "Open" is taken to be the mail choice.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Dialog openForgotPassword(LoginActivity login) {
        login.findViewById(R.id.tv_forgot_pass).performClick();
        return AccountSteps.dialogSaying(login.getString(R.string.forgot_pass_dialog_title));
    }

    /** The menu row of the given section, or -1. */
    private static int position(StartMenuActivity main, MenuSection section) {
        ListView list = main.findViewById(R.id.lsComposer);
        for (int i = 0; i < list.getCount(); i++) {
            if (((Composer) list.getAdapter().getItem(i)).id == section) return i;
        }
        return -1;
    }

    private static Object content(android.support.v4.app.FragmentActivity activity) {
        // The login activity hosts its fragments in R.id.container and the start menu in
        // R.id.content_frame, so the lookup id depends on the activity's type.
        int id = activity instanceof LoginActivity ? R.id.container : R.id.content_frame;
        return activity.getSupportFragmentManager().findFragmentById(id);
    }
}
