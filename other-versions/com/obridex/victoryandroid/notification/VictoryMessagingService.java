/*
 * Receives Firebase push messages and turns each one whose notification part has both a title and
 * a body into a posted notification that opens MainActivity. onCreate fetches the
 * NotificationHelper from the lazily created service component before the superclass starts, and
 * onMessageReceived then uses that helper for channels, ids and posting. An action of
 * OPEN_INTEGRITY_FEED selects a high-importance integrity channel and reads the feed_target_id
 * data key. Any other message goes to the default push channel and reads the path data key.
 * Messages without a notification part post nothing.
 */
package com.obridex.victoryandroid.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obridex.victoryandroid.ui.main.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;

import common.MessageParams;
import common.PushMessage;

import components.ServiceComponentHolder;

import di.ServiceComponentImpl;

import holders.TripleHolder;

import injection.ComponentOwner;

import logging.Logger;

import maps.CompactMap;

import notificationcompat.NotificationBuilder;

import notifications.NotificationHelper;

import text.Strings;

@SuppressLint("MissingFirebaseInstanceTokenRefresh")
public final class VictoryMessagingService extends FirebaseMessagingService implements ComponentOwner {
    /**
     * Stays null until the first getComponent call, and one holder then serves this service
     * instance for its lifetime.
     */
    public volatile ServiceComponentHolder componentManager;
    /**
     * Null until onCreate runs. The message callback dereferences it without a check, so it relies
     * on onCreate having run first.
     */
    public NotificationHelper notificationHelper;
    public final Object lock = new Object();
    /**
     * Makes sure the helper is fetched only once per service instance, even if onCreate were
     * entered again.
     */
    public boolean injected = false;

    @Override
    public final Object getComponent() {
        // Double-checked locking. The field is volatile so a reader that sees it non-null also
        // sees a fully built holder, and the lock ensures only one holder is created.
        if (componentManager == null) {
            synchronized (lock) {
                if (componentManager == null) {
                    componentManager = new ServiceComponentHolder(this);
                }
            }
        }
        return componentManager.getComponent();
    }

    @Override
    public final void onCreate() {
        // Injection runs before super.onCreate, so notificationHelper is set before any message
        // callback can use it.
        if (!injected) {
            injected = true;
            // The cast holds only while the holder's component is a ServiceComponentImpl. The
            // helper comes from the app-level provider, not from this service.
            notificationHelper = ((ServiceComponentImpl) getComponent()).appComponent.notificationHelperProvider.get();
        }
        super.onCreate();
    }

    @Override
    public final void onMessageReceived(PushMessage remoteMessage) {
        Logger.tree.debug("onMessageReceived(%s)", remoteMessage);
        // The notification part is read from the message bundle on first access.
        if (remoteMessage.notification == null) {
            Bundle bundle = remoteMessage.bundle;
            if (MessageParams.hasNotification(bundle)) {
                // The parsed holder is stored back on the message, so a second read skips parsing
                // the bundle again.
                remoteMessage.notification = new TripleHolder(new MessageParams(bundle));
            }
        }
        TripleHolder n = remoteMessage.notification;
        // A data-only message leaves n null, so the method returns without posting anything.
        if (n != null) {
            String title = (String) n.second;
            String body = (String) n.first;
            String action = (String) n.third;
            // Only the exact action OPEN_INTEGRITY_FEED goes to the integrity channel. A null or
            // any other action falls through to the default push channel.
            if (action != null && action.equals("OPEN_INTEGRITY_FEED")) {
                CompactMap data = (CompactMap) remoteMessage.getData();
                // The integrity branch takes its target from feed_target_id, not from path, and
                // passes it on under the same extra name.
                String path = (String) data.get("feed_target_id");
                String sendId = (String) data.get("sendId");
                // When title or body is null, nothing is posted and the method ends without
                // feedback.
                if (body != null && title != null) {
                    notificationHelper.createChannel(NotificationManager.IMPORTANCE_HIGH, "INTEGRITY_ALERTS", "Integrity Feed Alerts");
                    Context context = notificationHelper.context;
                    Intent intent = new Intent(context, MainActivity.class);
                    // The action is copied onto the intent, so MainActivity can tell an integrity
                    // tap apart from an OPEN_PATH tap.
                    intent.setAction("OPEN_INTEGRITY_FEED");
                    if (path != null) {
                        intent.putExtra("feed_target_id", path);
                    }
                    if (sendId != null) {
                        intent.putExtra("sendId", sendId);
                    }
                    // If MainActivity is already on top, these flags hand the intent to its
                    // existing instance, whose onNewIntent loads the new URL.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // A fresh id from the shared atomic counter is used for each push, so
                    // consecutive pushes get distinct ids.
                    int i = notificationHelper.notificationIds.incrementAndGet();
                    NotificationBuilder builder = new NotificationBuilder(context, "INTEGRITY_ALERTS");
                    builder.notification.icon = 2131623940;
                    builder.contentTitle = NotificationBuilder.limitLength(body);
                    builder.contentText = NotificationBuilder.limitLength(title);
                    // The fresh id is also the request code. With FLAG_UPDATE_CURRENT, a shared
                    // request code would overwrite the extras of earlier pending intents, so each
                    // notification keeps its own target.
                    builder.contentIntent = PendingIntent.getActivity(context, i, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setAutoCancel(true);
                    Notification notification = builder.build();
                    notificationHelper.showNotification(i, notification);
                    return;
                }
            } else {
                CompactMap data = (CompactMap) remoteMessage.getData();
                // The default branch reads the target from the path key instead of feed_target_id.
                String path = (String) data.get("path");
                String sendId = (String) data.get("sendId");
                if (body != null && title != null) {
                    notificationHelper.createChannel(NotificationManager.IMPORTANCE_DEFAULT, "VICTORY_DEFAULT_PUSH_NOTIFICATIONS", "Victory Push Notifications");
                    Context context = notificationHelper.context;
                    NotificationBuilder builder = new NotificationBuilder(context, "VICTORY_DEFAULT_PUSH_NOTIFICATIONS");
                    builder.notification.icon = 2131623940;
                    builder.contentTitle = NotificationBuilder.limitLength(body);
                    builder.contentText = NotificationBuilder.limitLength(title);
                    builder.setAutoCancel(true);
                    Intent intent = new Intent(context, MainActivity.class);
                    // OPEN_PATH is set even when no usable path exists, so the intent may carry
                    // only the action and perhaps sendId.
                    intent.setAction("OPEN_PATH");
                    if (sendId != null) {
                        // sendId is passed on as the String taken from the data map.
                        intent.putExtra("sendId", sendId);
                    }
                    if (path != null) {
                        // A blank path is treated as absent, so MainActivity never receives a
                        // whitespace-only path extra.
                        if (Strings.isBlank(path)) {
                            path = null;
                        }
                        if (path != null) {
                            intent.putExtra("path", path);
                        }
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // For example, if the counter stands at 5, both the pending intent's request
                    // code and the notification id become 6.
                    int i = notificationHelper.notificationIds.incrementAndGet();
                    builder.contentIntent = PendingIntent.getActivity(context, i, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification notification = builder.build();
                    // Posting under the new id adds a notification and leaves earlier ones from
                    // this service in place.
                    notificationHelper.showNotification(i, notification);
                    return;
                }
            }
        }
    }
}
