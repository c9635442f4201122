/*
 * Schedules local notifications as exact wake-up alarms that broadcast back to this receiver,
 * which then shows them. Each request's JSON is saved to a per-id file before its alarm is set.
 * That file lets a cancel rebuild the same PendingIntent and lets a boot broadcast re-arm every
 * saved alarm. Caller ids are shifted by a fixed offset, and the shifted id is used as the request
 * code, the file name and the shown notification's id.
 */
package com.obridex.victoryandroid

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Context.ALARM_SERVICE
import android.content.Intent
import android.util.Log
import java.io.File
import org.json.JSONObject

class LocalNotificationRelay: BroadcastReceiver() {
  companion object {
    const val TAG: String = "LocalNotificationRelay"
    private const val WEB_NOTIFICATION_ID_OFFSET: Int = 10000

    /**
     * If validation fails, buildNotificationIntent has already rejected the promise, and nothing
     * is saved or scheduled.
     */
    fun scheduleNotification(notification: JSONObject, promise: PromiseAdaptor?, context: Context) {
      val pair = buildNotificationIntent(notification, promise, context)
      if (pair != null) {
        val (intent, notificationId) = pair
        saveNotification(notification, notificationId, context)

        // showAt is in seconds and is truncated before scaling, so 1.5 becomes 1000 ms. A missing
        // value gives -1000, which, like any past time, is raised to now, so the alarm fires at
        // once.
        var showAt = notification.optDouble("showAt", -1.0).toLong() * 1000
        val now = System.currentTimeMillis()
        if (showAt < now) {
          showAt = now
        }

        val alarmManager = context.getSystemService(ALARM_SERVICE) as AlarmManager
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, showAt, intent)
        promise?.resolve()
      }
    }

    /**
     * An id with no saved file counts as already cancelled. Otherwise the PendingIntent is rebuilt
     * from the saved JSON, so its action and request code match the scheduled one, which
     * AlarmManager.cancel needs.
     */
    fun cancelNotification(id: Int, promise: PromiseAdaptor, context: Context) {
      val notificationId = WEB_NOTIFICATION_ID_OFFSET + id
      try {
        val notificationFile = getNotificationFile(notificationId, context)
        if (!notificationFile.exists()) {
          promise.resolve()
          return
        }

        val oldNotification = JSONObject(notificationFile.readText())
        val (intent, _) = buildNotificationIntent(oldNotification, promise, context) ?: return

        val alarmManager = context.getSystemService(ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(intent)
        notificationFile.delete()
        promise.resolve()
      } catch (e: Exception) {
        promise.reject("Error canceling notification $notificationId: ${e.message}")
      }
    }

    /**
     * Runs with no promise, so a file that fails validation is skipped silently. Each file is
     * handled in its own try, so one bad file doesn't stop the rest.
     */
    fun rescheduleNotifications(context: Context) {
      getPendingNotificationsDir(context).walk().forEach { file ->
        try {
          if (!file.isFile) {
            return@forEach
          }
          Log.i(TAG, "Rescheduling ${file.name}")
          val notification = JSONObject(file.readText())
          scheduleNotification(notification, null, context)
        } catch (e: Exception) {
          Log.e(TAG, "Unexpected error re-scheduling notification", e)
        }
      }
    }

    private fun buildNotificationIntent(
      notification: JSONObject,
      promise: PromiseAdaptor?,
      context: Context,
    ): Pair<PendingIntent, Int>? {
      // Is the notification type valid? (If not, the promise will be rejected)
      val type = notification.getValidatedString(
          "type", true, promise, LocalNotificationType.notificationTypes
        )
          ?: return null

      // Does the notification have an id?
      val id = notification.optInt("id", -1)
      if (id < 0) {
        promise?.reject("Notification missing id")
        return null
      }
      // For id 5 the shifted id is 10005, used for the request code, the id extra and
      // notification_10005.json.
      val notificationId = id + WEB_NOTIFICATION_ID_OFFSET

      // Are the required fields populated?
      val title = notification.getValidatedString("title", true, promise) ?: return null
      val body = notification.getValidatedString("body", true, promise) ?: return null

      // Is there a path?
      // Content reminders require a path; generic notifications do not.
      val isPathRequired = (type == LocalNotificationType.CONTENT_REMINDER)
      val path = notification.getValidatedString("path", isPathRequired, promise) ?: return null

      // Now that we've verified the shared values between all notifications,
      // create the pending intent

      // When the alarm fires, it will relay to the broadcast receiver in the Victory app,
      // including all of the necessary data in the intent extras.
      val notificationIntent = Intent(context, LocalNotificationRelay::class.java).apply {
        putExtra("type", type)
        putExtra("title", title)
        putExtra("body", body)
        putExtra("id", notificationId)

        // Only a non-empty path sets the OPEN_PATH action, so intents with and without a path
        // differ.
        if (path.isNotEmpty()) {
          action = "OPEN_PATH"
          putExtra("path", path)
        }
      }

      // FLAG_UPDATE_CURRENT makes a reschedule with the same id replace the earlier extras.
      val pendingIntent = PendingIntent.getBroadcast(
        context,
        /* requestCode = */ notificationId,
        /* intent = */ notificationIntent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
      return Pair(pendingIntent, notificationId)
    }

    private fun saveNotification(notification: JSONObject, id: Int, context: Context) {
      val file = getNotificationFile(id, context)
      file.writeText(notification.toString())
    }

    private fun deletePendingNotification(id: Int, context: Context) {
      val file = getNotificationFile(id, context)
      if (file.exists()) {
        file.delete()
      }
    }

    private fun getNotificationFile(id: Int, context: Context): File {
      return getPendingNotificationsDir(context).resolve("notification_$id.json")
    }

    private fun getPendingNotificationsDir(context: Context): File {
      return context.filesDir!!.resolve("pending-notifications").apply {
        if (!exists()) {
          mkdirs()
        }
      }
    }
  }

  override fun onReceive(context: Context, intent: Intent) {
    // A reboot clears every alarm, so the saved notifications are scheduled again.
    if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
      rescheduleNotifications(context)
      return
    }
    val extras = intent.extras ?: return
    // This id already carries the offset, so it matches the saved file name; a missing id reads as
    // 0.
    val id: Int = extras.getInt("id")

    // The file is removed before the extras are checked, so a fired alarm isn't re-armed on the
    // next boot even if its data is incomplete.
    deletePendingNotification(id, context)

    val type = extras.getString("type") ?: return
    val title = extras.getString("title") ?: return
    val body = extras.getString("body") ?: return
    val path = extras.getString("path") ?: ""

    when (type) {
      LocalNotificationType.CONTENT_REMINDER -> {
        NotificationHelper.showContentReminderNotification(
          context,
          title,
          body,
          path,
          id,
        )
      }
      LocalNotificationType.GENERIC_NOTIFICATION -> {
        NotificationHelper.showGenericNotification(
          context,
          title,
          body,
          path.ifEmpty { null },
          id,
        )
      }
      else -> {
        Log.d(TAG, "Unknown notification type")
      }
    }
  }
}

/**
 * JSONObject.getString throws when the field is absent, so isRequired decides only whether an
 * empty string is rejected. Each rejection goes to the promise if there is one, and the null
 * return stops the caller.
 */
fun JSONObject.getValidatedString(
  fieldName: String,
  isRequired: Boolean = true,
  promise: PromiseAdaptor? = null,
  validValues: Array<String>? = null,
): String? {
  val value = getString(fieldName)
  if (isRequired && value.isEmpty()) {
    promise?.reject("Notification missing $fieldName")
    return null
  }

  if ((validValues != null) && (validValues.contains(value).not())) {
    promise?.reject("Invalid value \"$value\" for $fieldName")
    return null
  }

  return value
}
