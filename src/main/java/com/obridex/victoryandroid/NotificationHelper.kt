/*
 * Posts three kinds of notifications, each on its own channel, which is created on first use on
 * Android O and later. Every notification opens MainActivity with an action and extras that
 * buildUri reads. Integrity alerts take their ids from an in-process counter starting at 1000.
 * Generic and reminder notifications use the caller's id as both the notification id and the
 * PendingIntent request code. CLEAR_TOP with SINGLE_TOP sends the intent to an existing
 * MainActivity through onNewIntent instead of stacking a new one.
 */
package com.obridex.victoryandroid

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.Builder
import androidx.core.app.NotificationManagerCompat

object NotificationHelper {
    private const val INTEGRITY_ALERTS_ID = "INTEGRITY_ALERTS"
    private const val INTEGRITY_ALERTS_NAME = "Integrity Feed Alerts"
    private const val CONTENT_REMINDER_ID = "VICTORY_CONTENT_REMINDER"
    private const val CONTENT_REMINDER_NAME = "Victory Content Reminders"
    private const val GENERIC_CHANNEL_ID = "VICTORY_GENERIC_NOTIFICATIONS"
    private const val GENERIC_CHANNEL_NAME = "Victory Notifications"

    private const val START_FROM_NOTIFICATION_ID = 1000
    /**
     * Lives only as long as the process, so ids start again at 1000 after a restart.
     */
    private var nextNotificationId = START_FROM_NOTIFICATION_ID

    fun showIntegrityImageAlert(context: Context, title: String, body: String, feedMemberId: String?, notificationSid: String?) {
        val notificationManager = NotificationManagerCompat.from(context)
        checkChannel(notificationManager, INTEGRITY_ALERTS_ID, INTEGRITY_ALERTS_NAME, NotificationManager.IMPORTANCE_HIGH)

        val activityIntent = Intent(context, MainActivity::class.java).apply {
            action = NotificationAction.OPEN_INTEGRITY_FEED
            feedMemberId?.let {
                putExtra(NotificationArgs.FEED_TARGET_ID, it)
            }
            notificationSid?.let {
                putExtra(NotificationArgs.SEND_ID, it)
            }
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The counter value is used as the request code before it is incremented, so each alert
        // gets its own PendingIntent and FLAG_UPDATE_CURRENT does not overwrite another alert's
        // extras.
        val pending = PendingIntent.getActivity(context, nextNotificationId, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        // The post-increment posts with the same value used above: the first alert uses 1000 and
        // the next uses 1001.
        notificationManager.notify(nextNotificationId++, Builder(context, INTEGRITY_ALERTS_ID).apply {
            setSmallIcon(R.mipmap.ic_notification)
            setContentTitle(title)
            setContentText(body)
            setContentIntent(pending)
            setAutoCancel(true)
        }.build())
    }

    fun showGenericNotification(context: Context, title: String, body: String, path: String?, id: Int) {
        val notificationManager = NotificationManagerCompat.from(context)
        checkChannel(notificationManager, GENERIC_CHANNEL_ID, GENERIC_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)

        val activityIntent = Intent(context, MainActivity::class.java).apply {
            // With no path, no action is set, so buildUri loads the base page.
            path?.let {
                action = NotificationAction.OPEN_PATH
                // The literal "path" matches NotificationArgs.PATH, which buildUri reads.
                putExtra("path", it)
            }
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Reusing an id replaces the earlier notification and, through FLAG_UPDATE_CURRENT, the
        // extras of its PendingIntent.
        val pending = PendingIntent.getActivity(context, id, activityIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        notificationManager.notify(id, Builder(context, GENERIC_CHANNEL_ID).apply {
            // The body is set only through BigTextStyle, with no separate content text.
            setStyle(NotificationCompat.BigTextStyle().bigText(body))
            setSmallIcon(R.mipmap.ic_notification)
            setContentTitle(title)
            setContentIntent(pending)
            setAutoCancel(true)
        }.build())
    }

    fun showContentReminderNotification(context: Context, title: String, body: String, path: String, id: Int) {
        val notificationManager = NotificationManagerCompat.from(context)
        checkChannel(notificationManager, CONTENT_REMINDER_ID, CONTENT_REMINDER_NAME, NotificationManager.IMPORTANCE_DEFAULT)

        val activityIntent = Intent(context, MainActivity::class.java).apply {
            action = NotificationAction.OPEN_PATH
            putExtra("path", path)
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pending = PendingIntent.getActivity(context, id, activityIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        notificationManager.notify(id, Builder(context, CONTENT_REMINDER_ID).apply {
            setStyle(NotificationCompat.BigTextStyle().bigText(body))
            setSmallIcon(R.mipmap.ic_notification)
            setContentTitle(title)
            setContentIntent(pending)
            setAutoCancel(true)
        }.build())
    }

    /**
     * Channels exist only from API 26; a channel that already exists is left as it is, so changing
     * the name or importance here does not change it.
     */
    private fun checkChannel(notificationManager: NotificationManagerCompat, id: String, name: String, importance: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(id) == null) {
                notificationManager.createNotificationChannel(NotificationChannel(id, name, importance))
            }
        }
    }
}
