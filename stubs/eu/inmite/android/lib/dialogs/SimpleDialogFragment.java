// Stand-in for android-styled-dialogs' SimpleDialogFragment: an alert dialog (title, message, up
// to two buttons) built with SimpleDialogBuilder. A button click goes to the target fragment if it
// is an ISimpleDialogListener, or else to the activity if it is one, with the request code, and
// the dialog then closes. Its texts live in the arguments, so a recreated one looks the same.
package eu.inmite.android.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class SimpleDialogFragment extends DialogFragment {

    public static final String TAG = "simple_dialog";

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive_button";
    private static final String ARG_NEGATIVE = "negative_button";
    private static final String ARG_REQUEST_CODE = "request_code";

    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDialogBuilder(context, fragmentManager);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final int requestCode = args.getInt(ARG_REQUEST_CODE);
        // The dialog is a platform AlertDialog here, unlike android-styled-dialogs, which lays out
        // its own styled dialog, so the title, message and buttons keep these texts but take the
        // platform's look.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (args.getCharSequence(ARG_TITLE) != null) builder.setTitle(args.getCharSequence(ARG_TITLE));
        if (args.getCharSequence(ARG_MESSAGE) != null) {
            builder.setMessage(args.getCharSequence(ARG_MESSAGE));
        }
        if (args.getCharSequence(ARG_POSITIVE) != null) {
            builder.setPositiveButton(args.getCharSequence(ARG_POSITIVE),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ISimpleDialogListener listener = getDialogListener();
                            if (listener != null) listener.onPositiveButtonClicked(requestCode);
                        }
                    });
        }
        if (args.getCharSequence(ARG_NEGATIVE) != null) {
            builder.setNegativeButton(args.getCharSequence(ARG_NEGATIVE),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ISimpleDialogListener listener = getDialogListener();
                            if (listener != null) listener.onNegativeButtonClicked(requestCode);
                        }
                    });
        }
        return builder.create();
    }

    private ISimpleDialogListener getDialogListener() {
        if (getTargetFragment() instanceof ISimpleDialogListener) {
            return (ISimpleDialogListener) getTargetFragment();
        }
        if (getActivity() instanceof ISimpleDialogListener) {
            return (ISimpleDialogListener) getActivity();
        }
        return null;
    }

    public static class SimpleDialogBuilder {

        private final Context mContext;
        private final FragmentManager mFragmentManager;
        private CharSequence mTitle;
        private CharSequence mMessage;
        private CharSequence mPositiveButtonText;
        private CharSequence mNegativeButtonText;
        private Fragment mTargetFragment;
        // Without setRequestCode or setTargetFragment the listener gets -1.
        private int mRequestCode = -1;
        private boolean mCancelable = true;

        SimpleDialogBuilder(Context context, FragmentManager fragmentManager) {
            mContext = context;
            mFragmentManager = fragmentManager;
        }

        public SimpleDialogBuilder setTitle(int titleResId) {
            mTitle = mContext.getString(titleResId);
            return this;
        }

        public SimpleDialogBuilder setMessage(int messageResId) {
            mMessage = mContext.getString(messageResId);
            return this;
        }

        public SimpleDialogBuilder setMessage(String message) {
            mMessage = message;
            return this;
        }

        public SimpleDialogBuilder setPositiveButtonText(int textResId) {
            mPositiveButtonText = mContext.getString(textResId);
            return this;
        }

        public SimpleDialogBuilder setPositiveButtonText(String text) {
            mPositiveButtonText = text;
            return this;
        }

        public SimpleDialogBuilder setNegativeButtonText(int textResId) {
            mNegativeButtonText = mContext.getString(textResId);
            return this;
        }

        public SimpleDialogBuilder setNegativeButtonText(String text) {
            mNegativeButtonText = text;
            return this;
        }

        public SimpleDialogBuilder setRequestCode(int requestCode) {
            mRequestCode = requestCode;
            return this;
        }

        public SimpleDialogBuilder setTargetFragment(Fragment fragment, int requestCode) {
            mTargetFragment = fragment;
            mRequestCode = requestCode;
            return this;
        }

        public SimpleDialogBuilder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public DialogFragment show() {
            SimpleDialogFragment fragment = new SimpleDialogFragment();
            Bundle args = new Bundle();
            args.putCharSequence(ARG_TITLE, mTitle);
            args.putCharSequence(ARG_MESSAGE, mMessage);
            args.putCharSequence(ARG_POSITIVE, mPositiveButtonText);
            args.putCharSequence(ARG_NEGATIVE, mNegativeButtonText);
            args.putInt(ARG_REQUEST_CODE, mRequestCode);
            fragment.setArguments(args);
            if (mTargetFragment != null) fragment.setTargetFragment(mTargetFragment, mRequestCode);
            fragment.setCancelable(mCancelable);
            fragment.show(mFragmentManager, TAG);
            return fragment;
        }
    }
}
