package com.obridex.victoryandroid

import android.webkit.WebView
import java.util.concurrent.Executor
import org.json.JSONObject

/*
PromiseAdaptor settles a pending JavaScript promise from native code. The web page is expected to
expose a global `window.NativeAsyncBridge` with `resolve(callId, value)` and `reject(callId, reason)`
functions; these are called through `WebView.evaluateJavascript` with the id of the pending call
and the already formatted JavaScript value.
 */
class PromiseAdaptor(private val webView: WebView, private val callId: Double, private val executor: Executor) {
    fun resolve(value: String) = fulfill(true, JSONObject.quote(value))
    fun resolve(value: Boolean) = fulfill(true, value.toString())
    fun resolve() = fulfill(true, "undefined")
    fun resolve(creds: CredentialManager.CredentialSet) =
        fulfill(true, "{ username: ${JSONObject.quote(creds.username)}, password: ${JSONObject.quote(creds.password)} }")
    fun reject(errorMessage: String?) =
        fulfill(false, "new Error(${JSONObject.quote(errorMessage ?: "Unknown error in native code")})")

    private fun fulfill(isResolve: Boolean, formattedValue: String) =
        executor.execute {
            webView.evaluateJavascript("window.NativeAsyncBridge.${if (isResolve) "resolve" else "reject"}" +
                    "($callId, $formattedValue);", null)
        }
}
