/*
 * Hosts the login flow's fragments in R.id.container and ends with a result for the activity that
 * started it. showFragment swaps fragments and keeps its own tag stack, mBackList plus
 * mCurrentFragment, in step with the FragmentManager back stack. onBackPressed pops both together,
 * and both survive recreation through onSaveInstanceState and restoreState. onActivityResult
 * forwards results to the fragment named by mCurrentFragment, and the two analytics helpers send
 * screen views and events through the application's tracker.
 */
package com.evmedex.streetbee.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.jeremyfeinstein.slidingmenu.lib.NavigateMenuHelper;
import com.evmedex.streetbee.StreetBeeApplication;

import java.io.Serializable;
import java.util.ArrayList;

import ru.streetbee.app.R;

public class LoginActivity extends ActionBarActivity implements
        FragmentManager.OnBackStackChangedListener {

    public static final int CODE = 3254;
    public static final String SHOW_PROFILE = "showProfile";
    public static final String IS_SUCCESS = "isSuccess";

    /**
     * Keys under which the tag stack and the current tag are saved.
     */
    public static final String IBUNDLE_STACK = "STACK";
    public static final String IBUNDLE_CURRENT = "CURRENT";

    /**
     * Tag of the fragment now in the container, the simple class name passed to replace;
     * onActivityResult looks the fragment up by it.
     */
    private String mCurrentFragment;
    /**
     * Tags of the fragments under the current one, one per back stack entry that showFragment
     * added, most recent last.
     */
    private ArrayList<String> mBackList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        NavigateMenuHelper.hideNavigateionMenu(this);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // super.onCreate has already restored the fragment back stack, which restoreState checks
        // before taking the saved list.
        restoreState(savedInstanceState);
        getSupportActionBar().hide();
        showFragment(LoginFragment.newInstance(), true);
    }

    public void showFragment(Fragment fragment, boolean isRootFragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction t = fragmentManager.beginTransaction();
        // A non-root fragment pushes the current tag and adds a back stack entry, so going from
        // LoginFragment to RegistrationFragment leaves mBackList ["LoginFragment"] and
        // mCurrentFragment "RegistrationFragment".
        if (!isRootFragment) {
            if (mCurrentFragment != null) mBackList.add(mCurrentFragment);
            t.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            t.replace(R.id.container, fragment, fragment.getClass().getSimpleName());
            t.addToBackStack(fragment.getClass().getSimpleName());
            mCurrentFragment = fragment.getTag();
        } else {
            // A root fragment adds no back stack entry and clears the existing entries and the tag
            // list.
            t.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            t.replace(R.id.container, fragment, fragment.getClass().getSimpleName());
            mCurrentFragment = fragment.getTag();
            clearBackStack();
        }
        t.commit();
    }

    @Override
    public void onBackStackChanged() {
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // Back is handled here without calling super: while tags remain, one entry is popped and
        // the previous tag becomes current; with none left the activity finishes with
        // RESULT_CANCELED.
        if (mBackList.size() > 0) {
            getSupportFragmentManager().popBackStack();
            mCurrentFragment = mBackList.remove(mBackList.size() - 1);
            supportInvalidateOptionsMenu();
        } else {
            Intent data = new Intent();
            setResult(RESULT_CANCELED, data);
            finish();
        }
    }

    public void clearBackStack() {
        // Passing a null name with POP_BACK_STACK_INCLUSIVE pops every entry at once, before the
        // caller's transaction is committed.
        getSupportFragmentManager().popBackStackImmediate(null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        mBackList.clear();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(IBUNDLE_STACK, mBackList);
        outState.putString(IBUNDLE_CURRENT, mCurrentFragment);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restoreState(savedInstanceState);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            Object obj = savedInstanceState.get(IBUNDLE_CURRENT);
            if (obj != null && obj instanceof String) mCurrentFragment = (String) obj;
            // The saved list is used only if the fragment manager still has back stack entries;
            // otherwise the current list is kept.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                Serializable s = savedInstanceState.getSerializable(IBUNDLE_STACK);
                if (s != null && s instanceof ArrayList) {
                    mBackList = (ArrayList<String>) s;
                } else {
                    mBackList = new ArrayList<String>();
                }
            }
        } else {
            mBackList = new ArrayList<String>();
        }
    }

    /**
     * The caller reads the two flags from the returned Intent under IS_SUCCESS and SHOW_PROFILE.
     */
    public void gotoMainScreen(boolean isSuccess, boolean showProfile) {
        Intent data = new Intent();
        data.putExtra(SHOW_PROFILE, showProfile);
        data.putExtra(IS_SUCCESS, isSuccess);
        setResult(RESULT_OK, data);
        finish();
    }

    public void sentScreenGoogleAnalytics(String screeenName) {
        Tracker t = ((StreetBeeApplication) getApplication()).getTracker(StreetBeeApplication.TrackerName.APP_TRACKER);
        // The screen name stays set on the tracker, so later hits from it carry this name too.
        t.setScreenName(screeenName);
        t.send(new HitBuilders.AppViewBuilder().build());
    }
    public void sentEventGoogleAnalytics(String event) {
        Tracker t = ((StreetBeeApplication) getApplication()).getTracker(StreetBeeApplication.TrackerName.APP_TRACKER);
        t.send(new HitBuilders.EventBuilder()
                        .setCategory("userflow")
                        .setAction(event)
                        .build()
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // If no fragment has the current tag, f is null and the exception is caught and printed,
        // so the result is dropped.
        try {
            FragmentManager fm = getSupportFragmentManager();
            Fragment f = fm.findFragmentByTag(mCurrentFragment);
            f.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
