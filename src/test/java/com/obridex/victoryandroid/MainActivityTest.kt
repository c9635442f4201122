/*
 * Checks how MainActivity starts, loads and navigates the web app under Robolectric, using shadows
 * to read the URL the WebView last loaded, its settings, its registered JavaScript interface and
 * the activities it starts. The top-level helpers are shared with the other tests of the package:
 * launch runs the full activity lifecycle from the launcher intent or a given one, and
 * notificationIntent builds the explicit intents a notification tap would send. An activity
 * controller from launch can take further intents through newIntent, so one running activity can
 * be checked against several notification targets in turn.
 */
package com.obridex.victoryandroid

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The base ends in "#", so page paths go after the fragment: "/lessons/3" is loaded as APP_URL +
 * "/lessons/3".
 */
const val APP_URL = "https://app.victory.example/#"

/** The activity as the manifest's launcher starts it, or as a notification's intent does. */
fun launch(intent: Intent? = null) = RuntimeEnvironment.getApplication().let { app ->
    Robolectric.buildActivity(MainActivity::class.java,
        intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
}

/**
 * Looks the view up on each access, so it reads whatever view the activity currently holds.
 */
val MainActivity.webView: WebView get() = findViewById(R.id.webView)

/** The bridge as the page reaches it. */
val MainActivity.bridge get() =
    shadowOf(webView).getJavascriptInterface("VictoryAndroidNativeBridge") as VictoryNativeBridge

/**
 * Each extra is put as a String, matching the string extras a notification carries.
 */
fun notificationIntent(action: String, vararg extras: Pair<String, String>) =
    Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).setAction(action)
        .apply { extras.forEach { (name, value) -> putExtra(name, value) } }

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherLoadsTheWebAppWithItsBridge() {
        val webView = launch().get().webView
        assertEquals("$APP_URL/", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("VictoryAndroidNativeBridge") is VictoryNativeBridge)
        // The page stays hidden at start; appReadyShowsTheWebView shows it becomes visible only
        // after the bridge's onAppReady.
        assertEquals(View.INVISIBLE, webView.visibility)
    }

    @Test
    fun notificationIntentsOpenTheirPages() {
        // With both a path and a send id, the URL gets from_notification=true and notification_id
        // from the send id appended as a query.
        val controller = launch(notificationIntent(NotificationAction.OPEN_PATH,
            NotificationArgs.PATH to "/lessons/3", NotificationArgs.SEND_ID to "7"))
        val webView = shadowOf(controller.get().webView)
        assertEquals("$APP_URL/lessons/3?from_notification=true&notification_id=7", webView.lastLoadedUrl)

        // Sent to the already running activity; with no send id, only explicit_only=true is
        // appended to the member's feed path.
        controller.newIntent(notificationIntent(NotificationAction.OPEN_INTEGRITY_FEED,
            NotificationArgs.FEED_TARGET_ID to "42"))
        assertEquals("$APP_URL/member/42/feed?explicit_only=true", webView.lastLoadedUrl)

        // A feed intent without its member stays on the start page
        controller.newIntent(notificationIntent(NotificationAction.OPEN_INTEGRITY_FEED))
        assertEquals("$APP_URL/", webView.lastLoadedUrl)
    }

    @Test
    fun linksOutsideTheWebAppOpenElsewhere() {
        val activity = launch().get()
        val client = shadowOf(activity.webView).webViewClient
        // Only the URL, method and frame flag vary between requests; gesture and redirect flags
        // are fixed.
        fun request(url: String, method: String = "GET", mainFrame: Boolean = true) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = method
            override fun getRequestHeaders() = emptyMap<String, String>()
        }

        // Returning false keeps the load in the WebView: pages of the app, non-GET requests and
        // subframe loads all stay.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("$APP_URL/lessons/3")))
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://elsewhere.example/", "POST")))
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://elsewhere.example/", mainFrame = false)))
        assertNull(shadowOf(activity).nextStartedActivity)

        // A main-frame GET outside the app is taken over (true) and handed to another app as an
        // ACTION_VIEW intent for the same URL.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://elsewhere.example/page")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://elsewhere.example/page", started.dataString)
    }

    @Test
    fun backGoesBackInTheWebViewThenLeaves() {
        val activity = launch().get()
        // Two entries give exactly one step of back history.
        shadowOf(activity.webView).pushEntryToHistory("$APP_URL/")
        shadowOf(activity.webView).pushEntryToHistory("$APP_URL/lessons/3")

        // The first back press steps back in the WebView, which then has no more history, so the
        // activity keeps running.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertFalse(activity.webView.canGoBack())

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun appReadyShowsTheWebView() {
        val activity = launch().get()
        activity.bridge.onAppReady()
        // Runs any work the bridge queued on the main looper before the visibility is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, activity.webView.visibility)
    }
}
