// Stand-in for the appcompat ActionBarActivity: a FragmentActivity whose support action bar
// wraps the framework action bar (so the activity's theme must have one).
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

    private ActionBar mSupportActionBar;

    /** Null when the activity has no framework action bar. */
    public ActionBar getSupportActionBar() {
        if (mSupportActionBar == null && getActionBar() != null) {
            mSupportActionBar = new ActionBar(getActionBar());
        }
        return mSupportActionBar;
    }
}
