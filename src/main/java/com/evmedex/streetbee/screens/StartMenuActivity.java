/*
 * Hosts the app's main screen: a sliding menu with a left navigation list, a right filter panel
 * and a center content frame that onCreate always fills with a new-task list. Menu selections,
 * login results and messages posted to the static handler swap the center fragment. The handler
 * also records the fragment reported as active; that fragment receives forwarded activity results
 * and hosts the informational OK dialogs. Push text from the launch intent is shown 1.5 s after
 * creation, and a dialog that throws IllegalStateException is kept in mNeedInformDialog until
 * onStart retries it. Creation also fetches remote config, which may raise an update banner.
 */
package com.evmedex.streetbee.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.evmedex.streetbee.data.PersonalInfo;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.login.AgreementFragment;
import com.evmedex.streetbee.login.LoginActivity;
import com.evmedex.streetbee.screens.base.BaseFragment;
import com.evmedex.streetbee.screens.general.AboutFragment;
import com.evmedex.streetbee.screens.general.FeedbackFragment;
import com.evmedex.streetbee.screens.general.ResolutionFragment;
import com.evmedex.streetbee.screens.general.TourFragment;
import com.evmedex.streetbee.screens.mainmenu.Composer;
import com.evmedex.streetbee.screens.tasks.ActiveTaskListFragment;
import com.evmedex.streetbee.screens.tasks.CompletedTaskListFragment;
import com.evmedex.streetbee.screens.tasks.NewTaskFragment;
import com.evmedex.streetbee.screens.user.ProfileFragment;
import com.evmedex.streetbee.screens.user.ScoreFragment;
import com.evmedex.streetbee.screens.user.StatisticFragment;
import com.evmedex.streetbee.utils.UpdateManager;
import com.evmedex.streetbee.utils.Utils;
import com.evmedex.streetbee.webapi.GetPersonalInfoRequest;

import eu.inmite.android.lib.dialogs.ISimpleDialogListener;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

import ru.streetbee.app.R;

public class StartMenuActivity extends BaseActivity implements MainMenuListFragment.MenuItemListener,
        ISimpleDialogListener {
    /**
     * Public message codes for hFragmentActivity. For FRAGMENT_ACTIVE, msg.obj carries the
     * fragment to record as activeFragment. For OPEN_MAIN_MENU, msg.obj may carry a String for the
     * inform dialog.
     */
    public static final int FRAGMENT_ACTIVE = 121;
    public static final int OPEN_MAIN_MENU = 124;
    /**
     * Private codes that the handler posts to itself to show an OK dialog. One shows intentMessage
     * and the other shows remouteMessage.
     */
    private static final int OPEN_INFORM_DIALOG = 126;
    private static final int OPEN_INFORM_MSG_DIALOG = 127;
    /**
     * Request code passed to the update banner dialog so that onPositiveButtonClicked can tell its
     * click apart.
     */
    public static final int REQUEST_UPDATE_BANNER = 1001;
    private MainMenuListFragment mMainMenu;
    /**
     * Set only through FRAGMENT_ACTIVE messages. It hosts the inform dialogs and receives
     * forwarded activity results, unlike currentFragment, which only onMenuItemSelected sets.
     */
    private Fragment activeFragment;
    /**
     * Text for the next inform dialog, taken from the push extra or from a non-empty
     * OPEN_MAIN_MENU string. Any earlier value stays until one of these replaces it.
     */
    private String intentMessage = "";
    private String remouteMessage = "";
    private Fragment currentFragment;
    private Storage storage;
    private Handler versionVerifyHandler;
    private BroadcastReceiver mUpdateReceiver;
    /**
     * Message whose dialog could not be shown; null means nothing is pending. onStart shows it and
     * clears it.
     */
    private String mNeedInformDialog = null;
    // AQuery holds a request's callback weakly, so the request is kept until its reply arrives.
    private GetPersonalInfoRequest getPersonalInfoRequest;

    public StartMenuActivity() {
        super(R.string.app_name);
    }

    /**
     * Static, so it is null until the first onCreate, and each newly created activity replaces it.
     * It is created without a Looper argument in onCreate, so it handles messages on the main
     * thread.
     */
    public static Handler hFragmentActivity;


    @Override
    protected void onStart() {
        super.onStart();
        // mUpdateReceiver is built in onCreate, which runs before onStart, so it is non-null here.
        // It is unregistered in onStop, which keeps register and unregister paired.
        registerReceiver(mUpdateReceiver, UpdateManager.createIntentFilter());
        // A fresh handler on every start runs one version check 4000 ms later (4 s), with false as
        // the flag. onStop removes it if the activity stops first.
        versionVerifyHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                UpdateManager.verifyVersion(StartMenuActivity.this, false);
                return false;
            }
        });
        versionVerifyHandler.sendEmptyMessageDelayed(0, 4000);

        // Retries a dialog that failed earlier. The pending text is cleared even when no fragment
        // is active, so in that case it is dropped rather than kept for the next start.
        if (mNeedInformDialog != null) {
            if (activeFragment !=  null)
                Utils.showOkDialog(mNeedInformDialog, activeFragment, getSupportFragmentManager());
            mNeedInformDialog = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Drops the pending delayed version check so it cannot fire while the activity is stopped.
        if (versionVerifyHandler != null)
            versionVerifyHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(mUpdateReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        // Storage state is restored from the saved bundle before storage is read below. A null
        // bundle on a first launch is passed through as it is.
        Storage.getInstance(this).onRestoreInstance(savedInstanceState);
        storage = Storage.getInstance(getBaseContext());

        storage.initGooglePlayService(this);

        hFragmentActivity = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case FRAGMENT_ACTIVE:
                        // A null obj clears activeFragment, and the next inform dialog is then
                        // skipped.
                        Fragment fragment = (Fragment) msg.obj;
                        if (fragment != null)
                            Log.d(" Active fragment ", "Selected" + fragment.getClass().getName());
                        activeFragment = fragment;
                        break;
                    case OPEN_MAIN_MENU:
                        Log.d(" Open main menu", "");
                        // Example: obj "Done" sets intentMessage to "Done" and shows it 1500 ms
                        // later. obj "" keeps the previous intentMessage but still schedules the
                        // dialog. A null obj only reopens the task list.
                        if (msg.obj != null) {
                            String msgDaata = (String) msg.obj;
                            if (msgDaata != null && !msgDaata.isEmpty()) {
                                intentMessage = msgDaata;
                            }
                            hFragmentActivity.sendEmptyMessageDelayed(OPEN_INFORM_DIALOG, 1500);
                        }
                        openMainMenu();

                        break;

                    case OPEN_INFORM_DIALOG:
                        // If showing the dialog throws IllegalStateException, the text is saved in
                        // mNeedInformDialog so that the next onStart shows it.
                        try {
                            mNeedInformDialog = null;
                            if (activeFragment != null)
                                Utils.showOkDialog(intentMessage, activeFragment, getSupportFragmentManager());
                        } catch (IllegalStateException e) {
                            mNeedInformDialog = intentMessage;
                        }
                        break;

                    case OPEN_INFORM_MSG_DIALOG:
                        try {
                            mNeedInformDialog = null;
                            if (activeFragment != null)
                                Utils.showOkDialog(remouteMessage, activeFragment, getSupportFragmentManager());
                        } catch (IllegalStateException e) {
                            mNeedInformDialog = remouteMessage;
                        }
                        break;

                    default:
                        break;
                }
            }
        };


        // LEFT_RIGHT enables both the navigation menu and the secondary filter menu. Full-screen
        // touch lets a swipe anywhere on the content open them.
        getSlidingMenu().setMode(com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.LEFT_RIGHT);
        getSlidingMenu().setTouchModeAbove(
                com.jeremyfeinstein.slidingmenu.lib.SlidingMenu.TOUCHMODE_FULLSCREEN);
        setBehindContentView(R.layout.menu_frame);
        // On first creation a new menu fragment is added. After recreation the FragmentManager has
        // restored it, so it is looked up instead of adding a duplicate, which keeps mMainMenu
        // usable.
        if (savedInstanceState == null) {
            FragmentTransaction t = this.getSupportFragmentManager()
                    .beginTransaction();
            mMainMenu = new MainMenuListFragment();
            t.replace(R.id.menu_frame, mMainMenu);
            t.commit();
        } else {
            mMainMenu = (MainMenuListFragment) this.getSupportFragmentManager()
                    .findFragmentById(R.id.menu_frame);
        }

        setContentView(R.layout.content_frame);

        // Replaced on every onCreate, including after recreation, so the screen always reopens on
        // the new-task list with forceUpdate set.
        Fragment fragment = new NewTaskFragment();
        ((NewTaskFragment) fragment).forceUpdate = true;
        this.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();


        // Right menu
        getSlidingMenu().setSecondaryMenu(R.layout.menu_frame_two);
        getSlidingMenu().setSecondaryShadowDrawable(R.drawable.shadowright);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.menu_frame_two, new FilterFragment())
                .commit();

        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_gradient));

        // Проверяем наличие сообщения пуш
        Bundle extras = getIntent().getExtras();
        // A push launch carries NOTIFICATION_MSG, which is shown 1500 ms later through
        // OPEN_INFORM_DIALOG. TASK_RESERVED_ID is only logged, and getInt returns 0 when it is
        // absent.
        if (extras != null) {
            if (extras.containsKey("NOTIFICATION_MSG")) {
                intentMessage = extras.getString("NOTIFICATION_MSG");
                int taskReservedId = extras.getInt("TASK_RESERVED_ID");
                Log.d("Receved message", "reserved id = " + taskReservedId + " msg = " + intentMessage);
                hFragmentActivity.sendEmptyMessageDelayed(OPEN_INFORM_DIALOG, 1500);
            }
        }

        // Built here and registered in onStart. A broadcast runs verifyVersion with true, whereas
        // the timed check in onStart passes false.
        mUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UpdateManager.verifyVersion(StartMenuActivity.this, true);
            }
        };

        // Crashlytics gets the user's name and email only when a user is stored and logged in.
        if (storage.getUser() != null && storage.getUser().getIsLogged())
            updateCrashlytics();

        // Remote config values are cached for 3600 s. Developer mode sets this to 0, so every
        // launch fetches from the server.
        long cacheExpiration = 3600; // 1 hour in seconds.
        // If developer mode is enabled reduce cacheExpiration to 0 so that each fetch goes to the
        // server.
        if (FirebaseRemoteConfig.getInstance().getInfo().getConfigSettings().isDeveloperModeEnabled())
            cacheExpiration = 0;

        // The Activity-scoped listener is bound to this activity's lifecycle. The banner flag is
        // read even when the fetch fails, so it then comes from the values already activated or
        // from the defaults.
        FirebaseRemoteConfig.getInstance().fetch(cacheExpiration).addOnCompleteListener(this, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful())
                    FirebaseRemoteConfig.getInstance().activateFetched();

                // When the flag is true, a dialog with the remote banner text is shown, and its
                // positive button opens the remote link.
                boolean show = FirebaseRemoteConfig.getInstance().getBoolean("android_old_streetbee_show_new_version_banner");
                if (show) {
                    String updateTxt = FirebaseRemoteConfig.getInstance().getString("android_old_streetbee_new_version_banner_text");

                    SimpleDialogFragment.createBuilder(
                            StartMenuActivity.this,
                            getSupportFragmentManager())
                            .setMessage(updateTxt)
                            .setNegativeButtonText("Отмена")
                            .setPositiveButtonText("Перейти в Google Play")
                            .setRequestCode(REQUEST_UPDATE_BANNER)
                            .show();
                }
            }
        });
    }

    @Override
    public void onPositiveButtonClicked(int requestCode) {
        // Any exception while opening the link, such as no app to handle the URI, is swallowed and
        // nothing happens.
        if (requestCode == REQUEST_UPDATE_BANNER) {
            String updateLink = FirebaseRemoteConfig.getInstance().getString("android_old_streetbee_new_version_link");
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateLink)));
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public void onNegativeButtonClicked(int requestCode) {

    }

    /**
     * Pops every back-stack entry, then shows a new task list without forceUpdate, unlike the
     * other entry points.
     */
    private void openMainMenu() {
        clearBackStack();
        Fragment fragment = new NewTaskFragment();
        this.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();
    }

    @Override
    public void onMenuItemSelected(Composer menuItem) {
        Log.d("Menu Item", menuItem.name);
        setTitle(menuItem.name);
        hideRigthMenu(true);
        isCloseActionsEnable = false;
        Fragment fragment = new NewTaskFragment();
        ((NewTaskFragment) fragment).forceUpdate = true;
        switch (menuItem.id) {
            case TASK:
                setTitle(R.string.app_name);
                hideRigthMenu(false);
                break;
            case ACTIVE:
                fragment = new ActiveTaskListFragment();
                break;
            case COMPLETED:
                fragment = new CompletedTaskListFragment();
                break;
            case PROFILE:
                fragment = new ProfileFragment();
                break;
            case STATISTIC:
                fragment = new StatisticFragment();
                break;
            case SCORE:
                fragment = new ScoreFragment();
                break;
            case ABOUT:
                fragment = new AboutFragment();
                break;
            case RESOLUTION:
                fragment = new ResolutionFragment();
                break;
            case FEEDBACK:
                fragment = new FeedbackFragment();
                break;
            case AGREEMENT:
                fragment = new AgreementFragment();
                break;
            case TOUR:
                // TOUR and LOGIN start an activity and return early, so the content and
                // currentFragment stay as they were while the title and menu changes still apply.
                Intent in = new Intent(this, TourFragment.class);
                startActivity(in);
                return;
            case LOGIN:
                Intent intent = new Intent(this, LoginActivity.class);
                // LoginActivity.CODE is the request code onActivityResult treats as a login
                // result; both login entry points must use it.
                startActivityForResult(intent, LoginActivity.CODE);
                return;
            case EXIT:
                // Logout only refreshes the menu UI here, then falls through to the default task
                // list with the right menu still hidden.
                mMainMenu.updateUiUserLogout();
                setTitle(R.string.main_menu_task);
                break;
            default:
                break;
        }
        // The outgoing fragment gets its onBackPressed hook before it is replaced. Fragments that
        // are not BaseFragment are skipped through the swallowed ClassCastException.
        if (currentFragment != null) {
            try {
                BaseFragment ft = (BaseFragment) currentFragment;
                ft.onBackPressed();
            }catch (ClassCastException e){

            }

        }
        currentFragment = fragment;
        this.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();

        // Toggles the sliding menu after the content swap. Selections come from the menu fragment,
        // so the menu is showing at this point.
        toggle();
    }

    /**
     * A null name together with POP_BACK_STACK_INCLUSIVE pops all entries, leaving the back stack
     * empty.
     */
    private void clearBackStack() {
        getSupportFragmentManager().popBackStack(null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onLoginButtonPressed() {

        // Uses the same request code as the LOGIN menu item, so onActivityResult handles both the
        // same way.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, LoginActivity.CODE);

    }

    @Override
    public void onAvatarButtonPressed() {

    }

    /**
     * @param isSuccess    Успешно ли вошли
     * @param showProfile, нужно ли показывать профиль при успехе
     */
    public void onLoginSuccess(boolean isSuccess, boolean showProfile) {
        // Reads storage.getUser() without a null check. The user is assumed to be stored once
        // login succeeds.
        updateCrashlytics();
        // update UI
        mMainMenu.updateUiUserLoggined();
        Fragment fragment;
        // The profile path hides the filter menu. The task-list path shows it and also refreshes
        // personal info from the server.
        if (showProfile) {
            hideRigthMenu(true);
            setTitle(R.string.main_menu_profile);
            fragment = new ProfileFragment();
        } else {
            hideRigthMenu(false);
            fragment = new NewTaskFragment();
            ((NewTaskFragment) fragment).forceUpdate = true;

            // Update personal information
            getLatestProfileInfo();
        }
        this.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
                .commit();
    }

    // Update user data from server
    private void getLatestProfileInfo() {
        // Each call replaces the held request, so only the latest one stays referenced.
        getPersonalInfoRequest = new GetPersonalInfoRequest(this, null);
        getPersonalInfoRequest.setListener(new GetPersonalInfoRequest.GetPersonalInfoListener() {
            @Override
            public void loadingCompleted(PersonalInfo item, String trouble) {

                // A null item, with its trouble text, leaves the stored user unchanged. A result
                // is stored, saved to the session, and then FilterFragment is told to refresh.
                if (item != null) {

                    storage.getUser().setPersanalInfo(item);
                    storage.saveUserSession();

                    Message msg = new Message();
                    // UPDATE_UI is the code FilterFragment's handler handles to refresh its UI
                    // after the personal info changes.
                    msg.what = FilterFragment.UPDATE_UI;
                    // hUpdateUI is static, so the message reaches whichever FilterFragment handler
                    // is current.
                    FilterFragment.hUpdateUI.sendMessage(msg);
                }
            }
        });
        getPersonalInfoRequest.execute(true);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v("AA", "onActivityResult " + requestCode);


        switch (requestCode) {
            // Request 9000 only logs whether the result was OK. Nothing else reacts to it.
            case 9000:
                switch (resultCode) {
                    case RESULT_OK:
                        Log.d("LocationSample", getString(R.string.resolved));
                        break;
                    default:
                        Log.d("LocationSample", getString(R.string.no_resolution));
                        break;
                }
                break;
            case LoginActivity.CODE:

                switch (resultCode) {
                    case RESULT_OK:
                        // data can be null if the login activity finished without a result intent.
                        // The flags then default to false, which opens the task list.
                        onLoginSuccess(data != null && data.getBooleanExtra("isSuccess", false), data != null && data.getBooleanExtra("showProfile", false));
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }


        // This log runs after the switch for every request code, known or not.
        Log.d("LocationSample",
                getString(R.string.unknown_activity_request_code, requestCode));
        // The result also goes to the active fragment. Any exception there is printed and
        // swallowed, so it cannot fail the activity callback.
        try {
            if (activeFragment != null) {
                activeFragment.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Storage is restored here as well as in onCreate, so its state follows the same bundle
        // that onSaveInstanceState wrote.
        Storage.getInstance(this).onRestoreInstance(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Storage.getInstance(this).onSaveInstance(outState);
    }

    /**
     * Callers must ensure a user is stored, because getUser() is dereferenced directly.
     */
    private void updateCrashlytics() {
        // Pass the current user to Crashlytics
        Crashlytics.setUserName(storage.getUser().getName());
        Crashlytics.setUserEmail(storage.getUser().getEmail());
    }

}
