/*
 * Checks the installed version name against the minimum and maximum versions a server reports, and
 * offers an update in a dialog. verifyVersion sends a GetCurrentVersionRequest; its listener
 * clears the stored versions once the app is at or above the maximum, and otherwise decides from
 * those stored values, the isAlarm flag and whether an alarm is pending whether to show the dialog
 * again. Each time the dialog is shown, a broadcast alarm is set five days ahead and the server's
 * versions are saved. startAlarm, alarmIsExists and createIntentFilter all use the INTENT_NAME
 * action with request code 0, so they refer to the same PendingIntent and broadcast.
 */
package com.evmedex.streetbee.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.evmedex.streetbee.dialogs.WarningDialog;
import com.evmedex.streetbee.webapi.GetCurrentVersionRequest;

import ru.streetbee.app.R;

public class UpdateManager {
    protected static final String INTENT_NAME = UpdateManager.class
            .getName();
    protected static final String PREF_MIN_VERSION = "min_version";
    protected static final String PREF_MAX_VERSION = "max_version";
    /**
     * 1000 * 60 * 60 * 24 * 5 = 432,000,000 ms, which is five days and still fits in an int.
     */
    private static final int TIME_BRTWEEN_ALARMS = 1000 * 60 * 60 * 24 * 5;
    // AQuery holds a request's callback weakly, so the last check is kept until its reply arrives.
    private static GetCurrentVersionRequest request;

    /**
     * Pass isAlarm as true when the call comes from the alarm broadcast: it forces the dialog
     * whenever the app is below the maximum version.
     */
    public static void verifyVersion( final FragmentActivity activity, final boolean isAlarm) {
        request = new GetCurrentVersionRequest(activity);
        request.setListener(new GetCurrentVersionRequest.GetCurrentVersionListener() {
            @Override
            public void  loadingCompleted (String messageMin, String meessageMax, String minVersion, String maxVersion, String error) {
                // A reply with an error changes nothing: no dialog, no alarm and no stored values.
                if (error==null) {
                    String version = getVersion( activity);
                    // Up to date means installed >= max; for example max "1.2.0" against installed
                    // "1.2.3" gives 0, 0, then 0 - 3 = -3, so the saved versions are dropped and
                    // nothing is shown.
                    if (version != null && compareVersion( maxVersion, version) <= 0) {
                        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences( activity).edit();
                        ed.remove(PREF_MIN_VERSION);
                        ed.remove(PREF_MAX_VERSION);
                        ed.commit();
                        return;
                    }
                    // Within this class the two keys are written and removed together, so a
                    // non-null minVer means maxVer was stored as well.
                    String minVer = PreferenceManager
                            .getDefaultSharedPreferences(activity).getString(
                                    PREF_MIN_VERSION, null);
                    String maxVer = PreferenceManager
                            .getDefaultSharedPreferences(activity).getString(
                                    PREF_MAX_VERSION, null);
                    android.util.Log.v("AA", "alarm is created " + (UpdateManager .alarmIsExists(activity)));

                    // Shows the dialog when nothing is stored yet, when called from the alarm,
                    // when no alarm is pending, when the server's maximum changed, or when the
                    // server's minimum changed, now lies above the installed version and the
                    // stored minimum did not.
                    if (minVer == null
                            || isAlarm
                            || !UpdateManager .alarmIsExists(activity)
                            || !maxVer.equalsIgnoreCase(maxVersion)
                            || (!minVer.equalsIgnoreCase(minVersion)
                            && compareVersion(minVersion, version) > 0
                            && compareVersion(minVer, version) <= 0)) {
                        // Above the minimum the server's messageMax text is used; below it,
                        // messageMin. Both titles end with maxVersion.
                        if (compareVersion(minVersion, version) > 0) {
                            UpdateManager.showNewVersionDialog(activity, activity.getString(
                                    R.string.new_version_title)
                                    + maxVersion, messageMin);
                        } else {
                            UpdateManager.showNewVersionDialog(activity, activity.getString(
                                    R.string.new_version_title)
                                    + maxVersion, meessageMax);
                        }
                        // Saving the versions just shown lets the next check tell whether the
                        // server has raised them since.
                        UpdateManager .startAlarm(activity);
                        SharedPreferences.Editor ed = PreferenceManager
                                .getDefaultSharedPreferences(activity).edit();
                        ed.putString(PREF_MIN_VERSION, minVersion);
                        ed.putString(PREF_MAX_VERSION, maxVersion);
                        ed.commit();
                    }
                }
            }
        });
        request.execute();
    }

    /**
     * Returns only a sign: negative if x is older, zero if equal, positive if newer. "1.10.0"
     * against "1.9.2" gives 1 - 1 = 0, then 10 - 9 = 1. Both strings need at least three numeric
     * dot-separated parts, and any parts after the third are ignored.
     */
    public static int compareVersion(String x, String y) {
        // Dots become spaces and the string is split on spaces, so "1.2.3" gives ["1", "2", "3"].
        String[] xParts = x.replace(".", " ").split(" ");
        String[] yParts = y.replace(".", " ").split(" ");
        int res = Integer.parseInt(xParts[0]) - Integer.parseInt(yParts[0]);
        if (res == 0) {
            res = Integer.parseInt(xParts[1]) - Integer.parseInt(yParts[1]);
            if (res == 0) {
                res = Integer.parseInt(xParts[2]) - Integer.parseInt(yParts[2]);
            }
        }
        return res;
    }

    public static void showNewVersionDialog(final FragmentActivity activity, String title,
                      String text) {

        // The tag lookup keeps a second check from stacking another dialog over one that is still
        // showing.
        if (activity.getSupportFragmentManager().findFragmentByTag(
                NewVersionDialog.class.getName()) == null) {
            NewVersionDialog f = new NewVersionDialog();
            Bundle b = new Bundle();
            b.putString(WarningDialog.DIALOG_MESSAGE_KEY, text);
            b.putString(WarningDialog.DIALOG_TITLE_KEY, title);
            b.putInt(WarningDialog.DIALOG_OK_BUTTON_KEY, R.string.new_version_update);
            b.putInt(WarningDialog.DIALOG_NO_BUTTON_KEY, R.string.new_version_cancle);
            f.setArguments(b);
            f.setWraningListener(new WarningDialog.WarningDialogListener() {

                @Override
                public void onPositiveClick() {
                    Utils.openLink(Const.GOOGLE_PLAY_LINK,activity);

                }

                @Override
                public void onNegativeClick() {
                }
            });
            f.show(activity.getSupportFragmentManager(),
                    NewVersionDialog.class.getName());

        }
    }

    /**
     * The dialog routes both buttons to the listener and then dismisses itself. The listener must
     * be set before a click, or onClick throws NullPointerException; it is static, so the dialog
     * that a rotation recreates still has it.
     */
    public static class NewVersionDialog extends WarningDialog implements
            DialogInterface.OnClickListener {

        static WarningDialogListener mListener;

        public void setWraningListener(WarningDialogListener list) {
            mListener = list;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Any other button value is ignored and leaves the dialog open.
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    mListener.onNegativeClick();
                    dismiss();
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    mListener.onPositiveClick();
                    dismiss();
                    break;
            }
        }

    }

    /**
     * FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for this action and request code, so
     * at most one of these alarms is pending; RTC does not wake a sleeping device.
     */
    public static void startAlarm(FragmentActivity activity) {
        AlarmManager am = (AlarmManager) activity
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(INTENT_NAME);
        PendingIntent pi = PendingIntent.getBroadcast(activity, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // It fires the event after the specified number of days
        am.set(AlarmManager.RTC, System.currentTimeMillis()
                + TIME_BRTWEEN_ALARMS, pi);
    }

    /**
     * FLAG_NO_CREATE returns null instead of creating one, so this only reports whether a matching
     * PendingIntent already exists.
     */
    public static boolean alarmIsExists(Context context) {
        return (PendingIntent.getBroadcast(context, 0, new Intent(
                INTENT_NAME), PendingIntent.FLAG_NO_CREATE) != null);
    }

    /**
     * A receiver registered with this filter gets the broadcast that startAlarm schedules.
     */
    public static IntentFilter createIntentFilter() {
        IntentFilter f = new IntentFilter();
        f.addAction(INTENT_NAME);
        return f;
    }
    /**
     * Returns the versionName from the package manifest, or null if the package lookup fails.
     */
    public static String getVersion(Activity activity) {
        String version = null;
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

}
