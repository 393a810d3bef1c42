/*
 * Posts task notifications whose tap opens StartMenuActivity with the message and the reservation
 * id as extras. One shared instance holds the system NotificationManager. On Android O and later,
 * each post first creates the channel if it is still missing, then builds the notification on it.
 */
package com.evmedex.streetbee.screens.tasks.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.evmedex.streetbee.screens.StartMenuActivity;

import ru.streetbee.app.R;

/**
 * Shows the task deadline notifications. Tapping one opens StartMenuActivity with the text in
 * NOTIFICATION_MSG and the reservation in TASK_RESERVED_ID, which it shows in a dialog.
 */
public class NotificationUtils {

    private static final String CHANNEL_ID = "task_deadlines";

    private static NotificationUtils instance;

    private final Context mContext;
    private final NotificationManager mManager;

    private NotificationUtils(Context context) {
        mContext = context;
        mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static synchronized NotificationUtils getInstance(Context context) {
        if (instance == null) {
            // The application context outlives any activity passed in, so the shared instance does
            // not keep a screen alive.
            instance = new NotificationUtils(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * One notification per reserved task: a later one for the same reservation (the deadline after
     * the warning) replaces the earlier.
     */
    public void createInfoNotification(String msg, int taskId, int taskReservedId) {
        Intent intent = new Intent(mContext, StartMenuActivity.class);
        // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP closes
        // the activities above an existing StartMenuActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("NOTIFICATION_MSG", msg);
        intent.putExtra("TASK_RESERVED_ID", taskReservedId);
        // Using the reservation id as the request code gives one PendingIntent per reservation.
        // FLAG_UPDATE_CURRENT puts the newest extras into it, so for reservation 42 the deadline
        // text replaces the earlier warning text.
        PendingIntent pending = PendingIntent.getActivity(mContext, taskReservedId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mManager.getNotificationChannel(CHANNEL_ID) == null) {
                mManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
            builder = new Notification.Builder(mContext, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(mContext);
        }
        builder.setSmallIcon(R.drawable.ico_watch)
                .setContentTitle(mContext.getString(R.string.app_name))
                .setContentText(msg)
                .setStyle(new Notification.BigTextStyle().bigText(msg))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis());
        // Posting under the same id replaces the notification already shown for that reservation.
        mManager.notify(taskReservedId, builder.build());
    }
}
