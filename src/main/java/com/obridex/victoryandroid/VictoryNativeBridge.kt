/*
 * Exposes native Android features to JavaScript running in the WebView: the push token, biometric
 * credential storage and lookup, the app-ready signal, event metrics and local notifications.
 * Quick queries return their value to JS directly. Asynchronous calls take a JS-supplied callId
 * and wrap it with the WebView and the main-thread executor in a PromiseAdaptor, which the helper
 * doing the work uses to settle the matching JS promise.
 */
package com.obridex.victoryandroid

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.content.ContextCompat
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONObject

class VictoryNativeBridge(private val webView: WebView, private val mainActivity: MainActivity) {
    private val biometricHelper = BiometricHelper(mainActivity)
    /**
     * Passed to each PromiseAdaptor so its work can run on the main thread, since
     * JavascriptInterface calls arrive on a WebView background thread.
     */
    private val executor = ContextCompat.getMainExecutor(mainActivity)

    @JavascriptInterface
    fun getNotificationDeviceToken(callId: Double) {
        promisifyTask(callId) { FirebaseMessaging.getInstance().token }
    }

    @JavascriptInterface
    fun deviceSupportsBiometricAuth(): Boolean {
        return biometricHelper.deviceSupportsBiometricAuth()
    }

    @JavascriptInterface
    fun areBiometricCredentialsAvailable(): Boolean {
        return CredentialManager.areBiometricCredentialsAvailable(mainActivity)
    }

    @JavascriptInterface
    fun clearBiometricCredentials() {
        biometricHelper.clearBiometricCredentials()
    }

    @JavascriptInterface
    fun storeCredentialsViaBiometricAuth(callId: Double, username: String, password: String) {
        biometricHelper.storeCredentialsViaBiometricAuth(
            username,
            password,
            PromiseAdaptor(webView, callId, executor)
        )
    }

    @JavascriptInterface
    fun getCredentialsViaBiometricAuth(callId: Double) {
        biometricHelper.getCredentialsViaBiometricAuth(PromiseAdaptor(webView, callId, executor))
    }

    @JavascriptInterface
    fun getBiometricUsername(): String? {
        return CredentialManager.getUsername(mainActivity)
    }

    @JavascriptInterface
    fun onAppReady() {
        mainActivity.onAppReady()
    }

    @JavascriptInterface
    fun recordNativeEvent(eventName: String, eventParams: String) {
        MetricHelper.recordNativeEvent(mainActivity, eventName, eventParams)
    }

    @JavascriptInterface
    fun scheduleNotification(callId: Double, rawNotification: String) {
        // A malformed rawNotification makes the JSONObject constructor throw before any adaptor
        // exists, so no promise for callId is settled.
        LocalNotificationRelay.scheduleNotification(
            JSONObject(rawNotification),
            PromiseAdaptor(webView, callId, executor),
            mainActivity
        )
    }

    @JavascriptInterface
    fun cancelNotification(callId: Double, id: Int) {
        LocalNotificationRelay.cancelNotification(
            id,
            PromiseAdaptor(webView, callId, executor),
            mainActivity
        )
    }

    // Settles the JS promise for callId with the outcome of the given task.
    private fun promisifyTask(callId: Double, taskGetter: () -> Task<String>) {
        val adaptor = PromiseAdaptor(webView, callId, executor)
        // The catch handles exceptions thrown while obtaining the task, so the promise is still
        // rejected; failures of the task itself go through the failure listener, and the rejection
        // message may be null.
        try {
            taskGetter()
                .addOnSuccessListener { adaptor.resolve(it) }
                .addOnFailureListener { adaptor.reject(it.message) }
        } catch (e: Exception) {
            adaptor.reject(e.message)
        }
    }
}
