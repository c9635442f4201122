/*
 * Hosts the web app in one WebView and decides which page it shows. onCreate sets up JavaScript,
 * DOM storage, a JavaScript interface, console logging and link handling, then loads a URL built
 * from the launching intent. Later notification intents come in through onNewIntent and reload the
 * WebView the same way, with buildUri turning the intent's action and extras into a hash path and
 * query parameters. The WebView becomes visible only after onAppReady sets webAppInitialized, and
 * shownWebView makes that happen at most once.
 */
package com.obridex.victoryandroid

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {

    /**
     * Set once the WebView has been made visible, so maybeShowWebView does nothing on later calls.
     */
    private var shownWebView = false

    /**
     * Stays false until onAppReady runs, which holds back the reveal.
     */
    private var webAppInitialized = false

    private val tag = "VictoryApp"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)
        val wv = getWebView()

        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        wv.settings.databaseEnabled = true
        // Exposes the bridge object to page scripts under the global name
        // VictoryAndroidNativeBridge.
        wv.addJavascriptInterface(VictoryNativeBridge(wv, this), "VictoryAndroidNativeBridge")

        wv.webChromeClient = object: WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.let { msg ->
                    Log.d(tag, msg.message())
                }
                // Returning true marks the message as handled after it is copied to logcat.
                return true
            }
        }
        wv.webViewClient = object: WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                // Non-GET requests and subframe loads return false, so the WebView loads them
                // itself.
                if (!request.method.equals("GET", true) || !request.isForMainFrame) { return false }

                // Pages of the web app stay in the WebView, anything else opens externally
                val url = request.url.toString()
                // buildUri() with no intent gives the base URL, for example
                // <protocol>://<domain>/#/, so any main-frame URL with that prefix stays in the
                // WebView and every other one goes to an ACTION_VIEW intent.
                if (url.startsWith(buildUri().build().toString())) { return false }

                val intent = Intent(Intent.ACTION_VIEW, request.url)
                this@MainActivity.startActivity(intent)
                return true
            }
        }

        // A fresh launch goes through the same URL building as onNewIntent.
        this.handleIntent(this.intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Each new intent reloads the WebView, replacing whatever page was open.
        handleIntent(intent)
    }

    override fun onBackPressed() {
        val wv = getWebView()
        // Walks back through the WebView history first and only leaves the activity when there is
        // none.
        if (wv.canGoBack()) {
            wv.goBack()
        } else {
            super.onBackPressed()
        }
    }

    fun onAppReady() {
        webAppInitialized = true
        maybeShowWebView()
    }
    fun maybeShowWebView() {
        // Posts to the main thread because views may only be changed there, so callers on other
        // threads can use it.
        ContextCompat.getMainExecutor(this).execute {
            if (!shownWebView && webAppInitialized) {
                getWebView().visibility = View.VISIBLE
                shownWebView = true
            }
        }
    }

    private fun handleIntent(intent: Intent?) {
        val uriBuilder = buildUri(intent)
        this.getWebView().loadUrl(uriBuilder.build().toString())
    }

    private fun buildUri(intent: Intent?=null): Uri.Builder {
        // The query parameters added below are placed after the encoded path, which ends in
        // "#...", so in the final string they sit inside the hash part that the web app routes on.
        val uriBuilder = Uri.Builder().scheme(getString(R.string.victory_protocol))
        var path = "//" + getString(R.string.prod_victory_domain) + "/#"

        val extras = intent?.extras
        val sendId = extras?.getString(NotificationArgs.SEND_ID)
        sendId?.let {
            uriBuilder.appendQueryParameter("from_notification", "true")
            uriBuilder.appendQueryParameter("notification_id", it)
        }

        // For example, feed target "abc" with send id "s1" gives
        // //<domain>/#/member/abc/feed?from_notification=true&notification_id=s1&explicit_only=true.
        if (intent?.action == NotificationAction.OPEN_INTEGRITY_FEED) {
            extras?.getString(NotificationArgs.FEED_TARGET_ID)?.let {
                path += "/member/${it}/feed"
                uriBuilder.appendQueryParameter("explicit_only", "true")
            }
        } else if (intent?.action == NotificationAction.OPEN_PATH) {
            path += extras?.getString(NotificationArgs.PATH)
        }

        // With no path added, the base becomes "#/", so a plain launch and the prefix check in
        // shouldOverrideUrlLoading both use the same string.
        if (path.endsWith("#")) {
            path += "/"
        }
        uriBuilder.encodedPath(path)

        return uriBuilder
    }

    private fun getWebView() = this.findViewById<WebView>(R.id.webView)
}
