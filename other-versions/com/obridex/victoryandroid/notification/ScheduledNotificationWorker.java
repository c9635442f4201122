/*
 * Turns a scheduled work request's input data into a posted notification. doWork first checks the
 * id, type, title and body keys and builds a NotificationPayload from them. Depending on the
 * payload type, it then creates the matching channel, builds a tap intent that opens MainActivity,
 * and posts the notification under the payload id. If the id, type, title or body is missing or
 * malformed, the run fails; otherwise it reports success. The intent flags and the OPEN_PATH
 * action lead into MainActivity, where onNewIntent or onCreate passes the intent to
 * loadWebViewUrl.
 */
package com.obridex.victoryandroid.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.obridex.victoryandroid.ui.main.MainActivity;

import java.time.Duration;

import logging.Logger;

import notificationcompat.ExpandedTextStyle;
import notificationcompat.NotificationBuilder;

import notifications.NotificationHelper;
import notifications.NotificationPayload;
import notifications.NotificationType;
import notifications.NotificationTypes;

import work.InputData;
import work.WorkFailure;
import work.WorkResult;
import work.WorkSuccess;

public final class ScheduledNotificationWorker extends Worker {
    /**
     * Supplies channel creation, the context used for the intent and builder, and the call that
     * posts the finished notification.
     */
    public final NotificationHelper notificationHelper;

    public ScheduledNotificationWorker(Context appContext, WorkerParameters params, NotificationHelper notificationHelper) {
        super(appContext, params);
        this.notificationHelper = notificationHelper;
    }

    @Override
    public final WorkResult doWork() {
        Logger.tree.debug("ScheduledNotificationWorker: showing notification");
        InputData data = getInputData();
        // The id must be stored as an Integer. A missing key or any other type, such as a Long,
        // becomes -1, which fails the check below.
        Object idValue = data.values.get("id");
        int id = idValue instanceof Integer ? (Integer) idValue : -1;
        // Each nested check leaves payload null when a required value is absent or invalid, so
        // doWork returns a failure. Only path is optional and may stay null.
        NotificationPayload payload = null;
        if (id >= 0) {
            String type = data.getString("type");
            if (type == null) {
                // A null type becomes an empty string so that isValid always receives a non-null
                // value to test.
                type = "";
            }
            if (NotificationTypes.isValid(type)) {
                String title = data.getString("title");
                if (title != null) {
                    String body = data.getString("body");
                    if (body != null) {
                        // The delay is fixed at zero here; only id, type, title, body and path are
                        // read when posting below.
                        payload = new NotificationPayload(id, NotificationType.valueOf(type), title, body, Duration.ZERO, data.getString("path"));
                    }
                }
            }
        }
        if (payload != null) {
            String title = payload.title;
            String body = payload.body;
            int notificationId = payload.id;
            String path = payload.path;
            // Branches on the enum position of the type: 0 posts to the generic channel and 1 to
            // the content reminder channel. Any other position posts nothing but still returns
            // success.
            switch (payload.type.ordinal()) {
                case 0: {
                    // The channel is created before the builder is given its id, on every run.
                    notificationHelper.createChannel(NotificationManager.IMPORTANCE_DEFAULT, "VICTORY_GENERIC_NOTIFICATIONS", "Victory Notifications");
                    Context context = notificationHelper.context;
                    Intent intent = new Intent(context, MainActivity.class);
                    // With no path, the intent has no action and extras, so a tap just brings
                    // MainActivity forward.
                    if (path != null) {
                        intent.setAction("OPEN_PATH");
                        intent.putExtra("path", path);
                    }
                    // CLEAR_TOP together with SINGLE_TOP lets an existing MainActivity receive the
                    // intent through onNewIntent instead of a fresh instance being started.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    NotificationBuilder builder = new NotificationBuilder(context, "VICTORY_GENERIC_NOTIFICATIONS");
                    ExpandedTextStyle style = new ExpandedTextStyle();
                    style.text = NotificationBuilder.limitLength(body);
                    builder.setStyle(style);
                    builder.notification.icon = 2131623940;
                    builder.contentTitle = NotificationBuilder.limitLength(title);
                    // Using the notification id as the request code keeps each notification's
                    // PendingIntent distinct. UPDATE_CURRENT replaces the extras when the same id
                    // is posted again.
                    builder.contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setAutoCancel(true);
                    Notification notification = builder.build();
                    notificationHelper.showNotification(notificationId, notification);
                    break;
                }
                case 1: {
                    notificationHelper.createChannel(NotificationManager.IMPORTANCE_DEFAULT, "VICTORY_CONTENT_REMINDER", "Victory Content Reminders");
                    Context context = notificationHelper.context;
                    Intent intent = new Intent(context, MainActivity.class);
                    // Reminders always set OPEN_PATH and the path extra, even when path is null.
                    // They also add sendId, which carries the notification id.
                    intent.setAction("OPEN_PATH");
                    intent.putExtra("path", path);
                    intent.putExtra("sendId", notificationId);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    NotificationBuilder builder = new NotificationBuilder(context, "VICTORY_CONTENT_REMINDER");
                    ExpandedTextStyle style = new ExpandedTextStyle();
                    style.text = NotificationBuilder.limitLength(body);
                    builder.setStyle(style);
                    builder.notification.icon = 2131623940;
                    builder.contentTitle = NotificationBuilder.limitLength(title);
                    builder.contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setAutoCancel(true);
                    Notification notification = builder.build();
                    notificationHelper.showNotification(notificationId, notification);
                    break;
                }
            }
            // Reached for every valid payload, whichever branch ran.
            return new WorkSuccess();
        }
        return new WorkFailure();
    }
}
