// Stand-in for the support library's FragmentActivity: a plain framework Activity whose support
// fragment manager wraps the framework's fragment manager, which does the work (adding,
// back stack, saving and restoring fragments, results to fragments).
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    private FragmentManager mSupportFragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (mSupportFragmentManager == null) {
            mSupportFragmentManager = new FragmentManager(this, null);
        }
        return mSupportFragmentManager;
    }

    public void supportInvalidateOptionsMenu() {
        invalidateOptionsMenu();
    }

    /**
     * Back pops the fragment back stack first, and only without an entry leaves the activity.
     * (Done here as the support library does, rather than left to Activity.onBackPressed.)
     */
    @Override
    public void onBackPressed() {
        android.app.FragmentManager fm = getFragmentManager();
        if (!fm.isStateSaved() && fm.popBackStackImmediate()) return;
        super.onBackPressed();
    }
}
