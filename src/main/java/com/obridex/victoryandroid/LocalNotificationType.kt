/*
 * Names the two notification types; notificationTypes lists the values buildNotificationIntent
 * accepts for "type".
 */
package com.obridex.victoryandroid

object LocalNotificationType {
  const val GENERIC_NOTIFICATION = "GENERIC_NOTIFICATION"
  const val CONTENT_REMINDER = "CONTENT_REMINDER"
  val notificationTypes = arrayOf(
    GENERIC_NOTIFICATION,
    CONTENT_REMINDER,
  )
}
