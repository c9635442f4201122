/*
 * Receives Firebase Cloud Messaging messages. When a notification payload's click action is
 * OPEN_INTEGRITY_FEED, it posts an integrity alert using the feed target and send id from the data
 * payload. Other click actions, and messages without a notification payload, post nothing here.
 */
package com.obridex.victoryandroid

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class VictoryMessagingService : FirebaseMessagingService() {
    /**
     * Only calls super; the token is not stored or sent anywhere here.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        remoteMessage.notification?.let { notification ->
            when (notification.clickAction) {
                NotificationAction.OPEN_INTEGRITY_FEED -> {
                    val title = notification.title
                    val body = notification.body
                    val feedTargetId = remoteMessage.data[NotificationArgs.FEED_TARGET_ID]
                    val sendId = remoteMessage.data[NotificationArgs.SEND_ID]
                    // The alert is posted only when both title and body are non-null; the feed
                    // target and send id may be null.
                    title?.let{_title -> body?.let {
                        NotificationHelper.showIntegrityImageAlert(application, _title, it, feedTargetId, sendId)
                    }}
                }
                else -> {}
            }
        }
    }
}
