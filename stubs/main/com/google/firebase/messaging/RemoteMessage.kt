// Stand-in for Firebase Cloud Messaging's RemoteMessage (see README): a push as delivered in a
// bundle, where "notification.title", "notification.body" and "notification.click_action" make its
// notification part and every other string entry is its data.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(bundle: Bundle) {
    val notification: Notification?
    val data: Map<String, String>

    init {
        val strings = bundle.keySet().mapNotNull { key -> bundle.getString(key)?.let { key to it } }.toMap()
        data = strings.filterKeys { !it.startsWith(NOTIFICATION_PREFIX) }
        notification = if (strings.size == data.size) null else Notification(
            strings[NOTIFICATION_PREFIX + "title"],
            strings[NOTIFICATION_PREFIX + "body"],
            strings[NOTIFICATION_PREFIX + "click_action"],
        )
    }

    class Notification(val title: String?, val body: String?, val clickAction: String?)

    companion object {
        const val NOTIFICATION_PREFIX = "notification."
    }
}
