/*
 * Drives local notifications end to end as the page and the system would: scheduling and
 * cancelling through the bridge, firing alarms, tapping the posted notification, rebooting and
 * receiving a push. Each scheduled notification is saved as a JSON file and given an RTC_WAKEUP
 * alarm, and firing the alarm posts the notification and deletes the file. Bridge calls settle the
 * page's promise by evaluating JavaScript on the main looper, so every call is followed by idling
 * it before the script is read. The activity and bridge are made fresh before each test, while the
 * alarm and notification shadows are fetched again on every access.
 */
package com.obridex.victoryandroid

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    /**
     * alarms and posted are getters, so each read sees the current alarms and notifications rather
     * than a snapshot.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    private lateinit var activity: MainActivity
    private lateinit var bridge: VictoryNativeBridge

    @Before
    fun start() {
        activity = launch().get()
        bridge = activity.bridge
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Schedules through the bridge as the page does; gives the script that settled the promise. */
    private fun schedule(json: String): String {
        // 1.0 is the call id the page would pass; the settling script names it back, as in
        // resolve(1.0, …).
        bridge.scheduleNotification(1.0, json)
        idle()
        // After idling, the last evaluated script is the one that resolved or rejected this call.
        return shadowOf(activity.webView).lastEvaluatedJavascript
    }

    /**
     * Files are named from the id plus 10000: id 5 is saved as notification_10005.json.
     */
    private fun savedFile(id: Int) = app.filesDir.resolve("pending-notifications/notification_${10000 + id}.json")

    private fun fire(alarm: ScheduledAlarm) {
        alarms.fireAlarm(alarm)
        idle()
    }

    /** The URL the app opens at when the user taps [notification]. */
    private fun tap(notification: Notification): String? {
        // Sending the content intent records the started activity; launching a new MainActivity
        // with that intent shows which URL the tap opens.
        notification.contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        return shadowOf(launch(opened).get().webView).lastLoadedUrl
    }

    @Test
    fun scheduledNotificationsShowWhenTheirAlarmFires() {
        // showAt is in seconds since the epoch, here one hour ahead; the alarm takes milliseconds,
        // so the trigger is showAt * 1000.
        val showAt = System.currentTimeMillis() / 1000 + 3600
        assertEquals("window.NativeAsyncBridge.resolve(1.0, undefined);", schedule(
            """{"type":"CONTENT_REMINDER","id":5,"title":"Lesson time","body":"Lesson 3 awaits","path":"/lessons/3","showAt":$showAt}"""))
        // The saved file exists while the alarm is pending and is removed once the notification is
        // shown.
        assertTrue(savedFile(5).exists())
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        assertEquals(showAt * 1000, alarm.triggerAtTime)

        fire(alarm)
        val shown = posted.single()
        // The channel follows the type: CONTENT_REMINDER posts to VICTORY_CONTENT_REMINDER,
        // GENERIC_NOTIFICATION to VICTORY_GENERIC_NOTIFICATIONS.
        assertEquals("VICTORY_CONTENT_REMINDER", shown.channelId)
        assertEquals("Lesson time", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Lesson 3 awaits", shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertFalse(savedFile(5).exists())
        // A scheduled notification opens its path with no from_notification query, unlike a push
        // that carries a send id.
        assertEquals("$APP_URL/lessons/3", tap(shown))
    }

    @Test
    fun dueNotificationsShowAtOnceAndEachOpensItsOwnPage() {
        val before = System.currentTimeMillis()
        // A showAt in the past (1 second) and a missing showAt both end as alarms no earlier than
        // now, so they are due at once.
        schedule("""{"type":"GENERIC_NOTIFICATION","id":6,"title":"Hello","body":"News","path":"/news","showAt":1}""")
        schedule("""{"type":"GENERIC_NOTIFICATION","id":7,"title":"Hello","body":"More","path":"/more"}""")
        assertTrue(alarms.scheduledAlarms.all { it.triggerAtTime >= before })

        alarms.scheduledAlarms.forEach(::fire)
        // Both titles are "Hello", so the shown notifications are told apart by their big text.
        val shown = posted.associateBy { it.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString() }
        assertEquals("VICTORY_GENERIC_NOTIFICATIONS", shown.getValue("News").channelId)
        // Each tap must open its own path, so two notifications posted together must not share one
        // content intent's target.
        assertEquals("$APP_URL/news", tap(shown.getValue("News")))
        assertEquals("$APP_URL/more", tap(shown.getValue("More")))
    }

    @Test
    fun badNotificationsAreRejected() {
        // The error message is embedded in a JavaScript string literal inside new Error(...).
        fun rejects(message: String, json: String) =
            assertEquals("window.NativeAsyncBridge.reject(1.0, new Error(\"$message\"));", schedule(json))
        // The message quotes the bad value, so its quotes come out escaped as \" in the script.
        rejects("Invalid value \\\"PUSH\\\" for type", """{"type":"PUSH","id":1,"title":"t","body":"b","path":""}""")
        // An empty title or body is rejected just like a missing one; an empty path fails only for
        // CONTENT_REMINDER, since a GENERIC_NOTIFICATION with path "" is accepted in the later
        // tests.
        rejects("Notification missing id", """{"type":"GENERIC_NOTIFICATION","title":"t","body":"b","path":""}""")
        rejects("Notification missing title", """{"type":"GENERIC_NOTIFICATION","id":1,"title":"","body":"b","path":""}""")
        rejects("Notification missing body", """{"type":"GENERIC_NOTIFICATION","id":1,"title":"t","body":"","path":""}""")
        rejects("Notification missing path", """{"type":"CONTENT_REMINDER","id":1,"title":"t","body":"b","path":""}""")
        // A rejected notification leaves neither an alarm nor a saved file.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertFalse(savedFile(1).exists())
    }

    @Test
    fun cancellingRemovesTheAlarmAndItsFile() {
        // A showAt far in the future keeps the alarm pending while it is cancelled.
        schedule("""{"type":"GENERIC_NOTIFICATION","id":5,"title":"t","body":"b","path":"","showAt":4000000000}""")
        bridge.cancelNotification(1.0, 5)
        idle()
        assertEquals("window.NativeAsyncBridge.resolve(1.0, undefined);", shadowOf(activity.webView).lastEvaluatedJavascript)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertFalse(savedFile(5).exists())

        // Cancelling an id that was never scheduled still resolves, and the script names the new
        // call id 2.0.
        bridge.cancelNotification(2.0, 99)
        idle()
        assertEquals("window.NativeAsyncBridge.resolve(2.0, undefined);", shadowOf(activity.webView).lastEvaluatedJavascript)
    }

    @Test
    fun savedNotificationsAreScheduledAgainAfterAReboot() {
        schedule("""{"type":"GENERIC_NOTIFICATION","id":5,"title":"t","body":"b","path":"","showAt":4000000000}""")
        schedule("""{"type":"CONTENT_REMINDER","id":6,"title":"t","body":"b","path":"/p","showAt":4000000100}""")
        val manager = app.getSystemService(AlarmManager::class.java)
        // Cancelling the alarms mimics a reboot clearing them while the saved files stay behind.
        alarms.scheduledAlarms.forEach { manager.cancel(it.operation) }

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        // Both alarms come back from the saved files at showAt * 1000: 4000000000 becomes
        // 4000000000000.
        assertEquals(listOf(4000000000000, 4000000100000), alarms.scheduledAlarms.map { it.triggerAtTime }.sorted())
    }

    @Test
    fun integrityPushShowsAnAlertThatOpensTheFeed() {
        fun push(clickAction: String, member: String = "42") {
            // Checks that the manifest routes the messaging action to VictoryMessagingService
            // before delivering the push to it.
            val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
            assertEquals(VictoryMessagingService::class.java.name, app.packageManager.resolveService(intent, 0).serviceInfo.name)
            // Keys prefixed "notification." form the message's notification part; feed_target_id
            // and sendId arrive as its data.
            intent.putExtra("notification.click_action", clickAction).putExtra("notification.title", "Alert")
                .putExtra("notification.body", "New image").putExtra("feed_target_id", member).putExtra("sendId", "9")
            // startCommand hands the intent to onStartCommand, which builds the RemoteMessage and
            // calls onMessageReceived.
            Robolectric.buildService(VictoryMessagingService::class.java, intent).create().startCommand(0, 1)
        }
        // A push with any click action other than OPEN_INTEGRITY_FEED posts nothing.
        push("OPEN_PATH")
        assertTrue(posted.isEmpty())

        push(NotificationAction.OPEN_INTEGRITY_FEED)
        push(NotificationAction.OPEN_INTEGRITY_FEED, "43")
        // Pushes for two members give two separate notifications rather than one replacing the
        // other.
        val (first, second) = posted
        assertEquals("INTEGRITY_ALERTS", first.channelId)
        assertEquals("New image", first.extras.getString(Notification.EXTRA_TEXT))
        // The feed URL carries from_notification and the send id 9 as notification_id, followed by
        // explicit_only=true.
        assertEquals("$APP_URL/member/42/feed?from_notification=true&notification_id=9&explicit_only=true", tap(first))
        assertTrue(tap(second)!!.startsWith("$APP_URL/member/43/feed"))
    }
}
