// Stand-in for android-styled-dialogs' ISimpleDialogListener: told which button of a
// SimpleDialogFragment was clicked, with the dialog's request code.
package eu.inmite.android.lib.dialogs;

public interface ISimpleDialogListener {

    void onPositiveButtonClicked(int requestCode);

    void onNegativeButtonClicked(int requestCode);
}
