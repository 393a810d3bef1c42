// Stand-in for the support library's Fragment. It cannot extend the framework's Fragment (whose
// getActivity() and getFragmentManager() are final and typed otherwise), so it owns one framework
// fragment (FrameworkFragment) that the framework's fragment manager handles and that hands the
// lifecycle on to it. Everything else is asked of that framework fragment.
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {

    FrameworkFragment mHost;
    private FragmentManager mChildFragmentManager;
    private Fragment mTarget;
    int mTargetRequestCode;

    /** The framework fragment that stands for this one, made on first use. */
    FrameworkFragment host() {
        if (mHost == null) mHost = FrameworkFragment.create(this);
        return mHost;
    }

    public final FragmentActivity getActivity() {
        return mHost == null ? null : (FragmentActivity) mHost.getActivity();
    }

    public Context getContext() {
        return mHost == null ? null : mHost.getContext();
    }

    public final Resources getResources() {
        return host().getResources();
    }

    public final CharSequence getText(int resId) {
        return host().getText(resId);
    }

    public final String getString(int resId) {
        return host().getString(resId);
    }

    public final String getString(int resId, Object... formatArgs) {
        return host().getString(resId, formatArgs);
    }

    public void setArguments(Bundle args) {
        host().getArguments().putBundle(FrameworkFragment.KEY_ARGS, args);
    }

    public final Bundle getArguments() {
        return host().getArguments().getBundle(FrameworkFragment.KEY_ARGS);
    }

    public final String getTag() {
        return mHost == null ? null : mHost.getTag();
    }

    public View getView() {
        return mHost == null ? null : mHost.getView();
    }

    public final boolean isAdded() {
        return mHost != null && mHost.isAdded();
    }

    public final boolean isVisible() {
        return mHost != null && mHost.isVisible();
    }

    public final Fragment getParentFragment() {
        return mHost == null ? null : FrameworkFragment.toSupport(mHost.getParentFragment());
    }

    public final FragmentManager getChildFragmentManager() {
        if (mChildFragmentManager == null) mChildFragmentManager = new FragmentManager(null, this);
        return mChildFragmentManager;
    }

    /**
     * The target is kept here rather than in the framework fragment, since the framework refuses a
     * target in another fragment manager (a dialog in the activity aimed at a child fragment).
     */
    public void setTargetFragment(Fragment fragment, int requestCode) {
        mTarget = fragment;
        mTargetRequestCode = requestCode;
    }

    public final Fragment getTargetFragment() {
        return mTarget;
    }

    public void startActivity(Intent intent) {
        host().startActivity(intent);
    }

    /** The result comes back to this fragment's onActivityResult, with the same request code. */
    public void startActivityForResult(Intent intent, int requestCode) {
        host().startActivityForResult(intent, requestCode);
    }

    public void registerForContextMenu(View view) {
        host().registerForContextMenu(view);
    }

    public void onAttach(Context context) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return null;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onViewStateRestored(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroyView() {
    }

    public void onDetach() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
