// Stand-in part of the support library's fragments (no such class in the real library): the
// framework fragment that each support Fragment owns. The framework's fragment manager adds,
// shows, saves and restores it; it hands each lifecycle call on to its support fragment. Its
// arguments carry the support class's name, so a restored one rebuilds its support fragment with
// that class's no-arg constructor. As an android.app.DialogFragment it is a dialog when shown,
// and a plain fragment otherwise.
package android.support.v4.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Constructor;

public class FrameworkFragment extends android.app.DialogFragment {

    static final String KEY_CLASS = "android.support.v4.app:class";
    static final String KEY_ARGS = "android.support.v4.app:args";
    private static final String KEY_TARGET = "android.support.v4.app:target";
    private static final String KEY_TARGET_CODE = "android.support.v4.app:target_code";

    Fragment mFragment;

    public FrameworkFragment() {
    }

    static FrameworkFragment create(Fragment fragment) {
        FrameworkFragment host = new FrameworkFragment();
        host.mFragment = fragment;
        Bundle args = new Bundle();
        args.putString(KEY_CLASS, fragment.getClass().getName());
        host.setArguments(args);
        return host;
    }

    /** The support fragment of a framework fragment, or null if it is not one of these. */
    static Fragment toSupport(android.app.Fragment f) {
        return f instanceof FrameworkFragment ? ((FrameworkFragment) f).getSupportFragment() : null;
    }

    Fragment getSupportFragment() {
        if (mFragment == null) {
            String name = getArguments() != null ? getArguments().getString(KEY_CLASS) : null;
            try {
                Constructor<?> c = Class.forName(name).getDeclaredConstructor();
                c.setAccessible(true);
                mFragment = (Fragment) c.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Unable to instantiate fragment " + name
                        + ": it needs an empty constructor", e);
            }
            mFragment.mHost = this;
        }
        return mFragment;
    }

    Dialog createDefaultDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        getSupportFragment().onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment f = getSupportFragment();
        // Only support dialog fragments show as dialogs; any other fragment added without a
        // container is a plain one.
        if (!(f instanceof DialogFragment)) setShowsDialog(false);
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_TARGET)) {
            try {
                Fragment target = toSupport(getFragmentManager().getFragment(savedInstanceState,
                        KEY_TARGET));
                if (target != null) {
                    f.setTargetFragment(target, savedInstanceState.getInt(KEY_TARGET_CODE));
                }
            } catch (IllegalStateException e) {
                // The target is gone: the fragment is rebuilt without it.
            }
        }
        f.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return getSupportFragment().onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getSupportFragment().onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        getSupportFragment().onViewStateRestored(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Fragment f = getSupportFragment();
        if (f instanceof DialogFragment) {
            return ((DialogFragment) f).onCreateDialog(savedInstanceState);
        }
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        getSupportFragment().onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        getSupportFragment().onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        getSupportFragment().onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        getSupportFragment().onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getSupportFragment().onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getSupportFragment().onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Fragment f = getSupportFragment();
        // A target in the same fragment manager is saved the framework's way; one elsewhere (a
        // dialog in the activity aimed at a child fragment) cannot be, and is not restored.
        Fragment target = f.getTargetFragment();
        if (target != null && target.mHost != null
                && target.mHost.getFragmentManager() == getFragmentManager()) {
            try {
                getFragmentManager().putFragment(outState, KEY_TARGET, target.mHost);
                outState.putInt(KEY_TARGET_CODE, f.mTargetRequestCode);
            } catch (IllegalStateException e) {
                // The target is no longer in the fragment manager.
            }
        }
        f.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getSupportFragment().onActivityResult(requestCode, resultCode, data);
    }
}
