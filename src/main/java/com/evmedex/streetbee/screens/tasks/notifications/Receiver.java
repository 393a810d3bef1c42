/*
 * Schedules, cancels and delivers per-task deadline notifications through AlarmManager broadcasts
 * aimed back at this receiver. setOnetimeTimer registers a deadline alarm and, depending on the
 * warning time, an earlier warning alarm. CancelAlarm rebuilds the same PendingIntents so
 * AlarmManager can match and drop them. onReceive reads the extras of whichever alarm fired and
 * posts a message through NotificationUtils.
 */
package com.evmedex.streetbee.screens.tasks.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.evmedex.streetbee.utils.Log;

import java.util.Date;

import ru.streetbee.app.R;

public class Receiver extends BroadcastReceiver {

    final String LOG_TAG = "SBReceiverNotification";
    /**
     * Extra keys written by the scheduling methods and read back in onReceive; a key that does not
     * match makes onReceive read the defaults 0, null or false.
     */
    private static final String TASK_ID = "TASK_ID";
    private static final String TASK_RESERVED_ID = "TASK_RESERVED_ID";
    private static final String TASK_NAME = "TASK_NAME";
    private static final String TASK_WARNING = "TASK_WARNING";
    private static final String TASK_WARNING_TIME = "TASK_WARNING_TIME";


    @Override
    public void onReceive(Context context, Intent intent) {

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the message is built and posted, since
        // RTC_WAKEUP alarms can fire while the device sleeps.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "PARTIAL_WAKE_LOCK");

        wl.acquire();

        Bundle extras = intent.getExtras();
        // Without extras nothing is posted, but the lock is still released below.
        if (extras != null) {
            NotificationUtils notificationUtils = NotificationUtils.getInstance(context);
            int taskId = extras.getInt(TASK_ID);
            int taskReservedId = extras.getInt(TASK_RESERVED_ID);
            String taskName = extras.getString(TASK_NAME);
            boolean isWarning = extras.getBoolean(TASK_WARNING);
            // Warning alarms carry the minutes left ("15" or "5") in TASK_WARNING_TIME, which goes
            // into the message; deadline alarms carry no time and use the other resource pair.
            if (isWarning) {
                Log.d(LOG_TAG, "Task WARNING TaskId = " + taskId);
                String warningTime = extras.getString(TASK_WARNING_TIME);
                String mess = "" + context.getText(R.string.notification_exp_1) + taskName + context.getText(R.string.notification_exp_2) + warningTime + context.getText(R.string.notification_exp_3);
                notificationUtils.createInfoNotification(mess, taskId, taskReservedId);
            } else {
                Log.d(LOG_TAG, "Task FAILED TaskId = " + taskId);
                String mess = "" + context.getText(R.string.notification_1) + taskName + context.getText(R.string.notification_2);
                notificationUtils.createInfoNotification(mess, taskId, taskReservedId);
            }
        }

        wl.release();
    }

    /**
     * Cancels by rebuilding the intents setOnetimeTimer made. AlarmManager matches by request code
     * and intent identity, not by extras, so the codes and the warningTime branches must stay the
     * same as in scheduling. With warningTime 5 or less, only the deadline alarm is cancelled,
     * because none was set for the warning.
     */
    public void CancelAlarm(Context context, int taskId, long mills, String TaskName, int warningTime, int taskReservedId) {
        Log.d(LOG_TAG, "cancel " + "taskId = " + taskId + " reservedId = " + taskReservedId);
        final int oneMillion = 1000000;
        Intent intent = new Intent(context, Receiver.class);
        intent.putExtra(TASK_WARNING, false);
        intent.putExtra(TASK_ID, taskId);
        intent.putExtra(TASK_RESERVED_ID, taskReservedId);
        intent.putExtra(TASK_NAME, TaskName);
        // Deadline alarms use code -(1000000 + reservedId), e.g. -1000042 for reserved id 42,
        // while warning alarms use -reservedId, here -42. The two ranges stay apart only while
        // reserved ids are from 0 to 999999.
        PendingIntent pending = PendingIntent.getBroadcast(context, (oneMillion + taskReservedId) * (-1), intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pending);

        Intent intentWarning = new Intent(context, Receiver.class);
        intentWarning.putExtra(TASK_WARNING, true);
        intentWarning.putExtra(TASK_ID, taskId);
        intentWarning.putExtra(TASK_RESERVED_ID, taskReservedId);
        intentWarning.putExtra(TASK_NAME, TaskName);
        if (warningTime >= 60) {
            intentWarning.putExtra(TASK_WARNING_TIME, "15");
            PendingIntent pendingWarning = PendingIntent.getBroadcast(context, (taskReservedId) * (-1), intentWarning, 0);
            am.cancel(pendingWarning);
        } else if (warningTime < 60 && warningTime > 5) {
            intentWarning.putExtra(TASK_WARNING_TIME, "5");
            PendingIntent pendingWarning = PendingIntent.getBroadcast(context, (taskReservedId) * (-1), intentWarning, 0);
            am.cancel(pendingWarning);
        }
    }

    /**
     * Sets a one-shot RTC_WAKEUP alarm at mills (epoch milliseconds) for the deadline, plus a
     * warning whose lead comes from warningTime: 60 or more gives 15 minutes, 6 to 59 gives 5
     * minutes, and 5 or less gives no warning.
     */
    public void setOnetimeTimer(Context context, int taskId, long mills, String TaskName, int warningTime, int reservedTaskId) {
        Log.d(LOG_TAG, "add " + "taskId = " + taskId + "  deadline = " + new Date(mills).toGMTString());
        final int oneMillion = 1000000;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, Receiver.class);
        intent.putExtra(TASK_WARNING, false);
        intent.putExtra(TASK_ID, taskId);
        intent.putExtra(TASK_RESERVED_ID, reservedTaskId);
        intent.putExtra(TASK_NAME, TaskName);
        PendingIntent pi = PendingIntent.getBroadcast(context, (oneMillion + reservedTaskId) * (-1), intent, 0);
        // Calling again for the same reserved id replaces the earlier alarm, since
        // AlarmManager.set first cancels any alarm with a matching PendingIntent.
        am.set(AlarmManager.RTC_WAKEUP, mills, pi);

        Intent intentWarning = new Intent(context, Receiver.class);
        intentWarning.putExtra(TASK_WARNING, true);
        intentWarning.putExtra(TASK_ID, taskId);
        intentWarning.putExtra(TASK_RESERVED_ID, reservedTaskId);
        intentWarning.putExtra(TASK_NAME, TaskName);
        if (warningTime >= 60) {
            intentWarning.putExtra(TASK_WARNING_TIME, "15");
            // 9 * 100 * 1000 = 900000 ms, i.e. 15 minutes before the deadline.
            long deadLineForWarning = mills - (9 * 100 * 1000);
            Log.d("WarningDeadline", new Date(deadLineForWarning).toGMTString());
            PendingIntent piWarning = PendingIntent.getBroadcast(context, (reservedTaskId) * (-1), intentWarning, 0);
            am.set(AlarmManager.RTC_WAKEUP, deadLineForWarning, piWarning);

        } else if (warningTime < 60 && warningTime > 5) {
            intentWarning.putExtra(TASK_WARNING_TIME, "5");
            // 3 * 100 * 1000 = 300000 ms, i.e. 5 minutes.
            long deadLineForWarning = mills - (3 * 100 * 1000);
            Log.d("WarningDeadline", new Date(deadLineForWarning).toGMTString());
            PendingIntent piWarning = PendingIntent.getBroadcast(context, (reservedTaskId) * (-1), intentWarning, 0);
            am.set(AlarmManager.RTC_WAKEUP, deadLineForWarning, piWarning);
        }
    }
}
