// Stand-in for the support library's DialogFragment: a support Fragment whose framework fragment
// (an android.app.DialogFragment) shows the dialog this class creates.
package android.support.v4.app;

import android.app.Dialog;
import android.os.Bundle;

public class DialogFragment extends Fragment {

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return host().createDefaultDialog(savedInstanceState);
    }

    public void show(FragmentManager manager, String tag) {
        host().show(manager.fm(), tag);
    }

    public void dismiss() {
        host().dismiss();
    }

    public void setCancelable(boolean cancelable) {
        host().setCancelable(cancelable);
    }
}
