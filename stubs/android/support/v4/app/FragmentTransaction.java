// Stand-in for the support library's FragmentTransaction: wraps a framework transaction, handing
// it each support fragment's framework fragment.
package android.support.v4.app;

public class FragmentTransaction {

    public static final int TRANSIT_FRAGMENT_FADE = android.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE;

    private final android.app.FragmentTransaction mTransaction;

    FragmentTransaction(android.app.FragmentTransaction transaction) {
        mTransaction = transaction;
        // The framework reorders by default when targeting SDK 26+; the support library does not,
        // so a replaced fragment goes down before the new one comes up.
        mTransaction.setReorderingAllowed(false);
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        mTransaction.add(containerViewId, fragment.host());
        return this;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        mTransaction.add(containerViewId, fragment.host(), tag);
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        mTransaction.replace(containerViewId, fragment.host());
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
        mTransaction.replace(containerViewId, fragment.host(), tag);
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        mTransaction.remove(fragment.host());
        return this;
    }

    public FragmentTransaction attach(Fragment fragment) {
        mTransaction.attach(fragment.host());
        return this;
    }

    public FragmentTransaction detach(Fragment fragment) {
        mTransaction.detach(fragment.host());
        return this;
    }

    public FragmentTransaction addToBackStack(String name) {
        mTransaction.addToBackStack(name);
        return this;
    }

    public FragmentTransaction setTransitionStyle(int styleRes) {
        mTransaction.setTransitionStyle(styleRes);
        return this;
    }

    /** The framework loads these as property animators (objectAnimator resources). */
    public FragmentTransaction setCustomAnimations(int enter, int exit, int popEnter, int popExit) {
        mTransaction.setCustomAnimations(enter, exit, popEnter, popExit);
        return this;
    }

    public int commit() {
        return mTransaction.commit();
    }

    public void commitNow() {
        mTransaction.commitNow();
    }

    public void commitNowAllowingStateLoss() {
        mTransaction.commitNowAllowingStateLoss();
    }
}
