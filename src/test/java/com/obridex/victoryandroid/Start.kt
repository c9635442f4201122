package com.obridex.victoryandroid

import android.content.Intent
import android.webkit.WebView
import host.AndroidKeyStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/**
 * Not a test: starts the app in its host, Robolectric, from the launcher intent or from a
 * notification's (-Daction=… -Dextra.<name>=…), and prints the URL the WebView loaded and the
 * JavaScript interfaces it registered. The README gives the command.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        AndroidKeyStoreProvider.install()
        val app = RuntimeEnvironment.getApplication()
        val intent = System.getProperty("action")?.let { Intent(it).setClass(app, MainActivity::class.java) }
            ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        System.getProperties().stringPropertyNames().filter { it.startsWith("extra.") }
            .forEach { intent.putExtra(it.removePrefix("extra."), System.getProperty(it)) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))
        println("Loaded: ${webView.lastLoadedUrl}")
        println("JavaScript interfaces: ${ReflectionHelpers.getField<Map<String, Any>>(webView, "javascriptInterfaces").keys}")
    }
}
