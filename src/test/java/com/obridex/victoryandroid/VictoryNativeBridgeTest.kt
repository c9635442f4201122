/*
 * Exercises the JavaScript bridge's biometric credential storage, notification token and analytics
 * calls as the page makes them. ShadowBiometricSensor holds each prompt until the test answers it,
 * and AndroidKeyStoreProvider is installed empty before every launch and removed afterwards, so
 * keys never carry over between tests. Prompting calls follow a fixed order: call the bridge, idle
 * the main looper so the prompt is shown, answer it, then idle again so the resolve or reject
 * script is evaluated. Results are compared as that script text, with call id 1.0 throughout.
 */
package com.obridex.victoryandroid

import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.os.Looper
import com.google.firebase.analytics.FirebaseAnalytics
import host.AndroidKeyStoreProvider
import host.ShadowBiometricSensor
import java.security.Security
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/**
 * The shadow replaces BiometricPrompt.authenticate so the prompt waits for succeed or fail instead
 * of answering on its own.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBiometricSensor::class])
class VictoryNativeBridgeTest {
    private lateinit var activity: MainActivity
    private lateinit var bridge: VictoryNativeBridge

    @Before
    fun start() {
        // Installed before the activity starts, so the app sees an empty key store from its first
        // use.
        AndroidKeyStoreProvider.install()
        activity = launch().get()
        bridge = activity.bridge
    }

    @After
    fun removeKeyStore() {
        // Security providers are global to the JVM, so removing it keeps this key store out of
        // later test classes.
        Security.removeProvider(AndroidKeyStoreProvider.NAME)
    }

    /** What the page's promise for call 1 was settled with, once the main thread has run. */
    private fun settled(): String? {
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(activity.webView).lastEvaluatedJavascript
    }

    private fun resolved(value: String) = "window.NativeAsyncBridge.resolve(1.0, $value);"
    private fun rejected(message: String) = "window.NativeAsyncBridge.reject(1.0, new Error(\"$message\"));"

    /**
     * The shadow lets a test change what BiometricManager reports: enrolment state and whether
     * authentication is possible at all.
     */
    private fun biometrics(): ShadowBiometricManager =
        Shadow.extract(activity.getSystemService(BiometricManager::class.java))

    /** Stores credentials as the page does, the user answering the prompt with [answer]. */
    private fun store(answer: () -> Unit = ShadowBiometricSensor::succeed): String? {
        // The first settle lets the bridge reach the prompt; the answer runs on the executor the
        // bridge passed, and the second settle delivers its result.
        bridge.storeCredentialsViaBiometricAuth(1.0, "ann", "s3cret")
        settled()
        answer()
        return settled()
    }

    /** Asks for the saved credentials as the page does, the user answering the prompt with [answer]. */
    private fun getCredentials(answer: () -> Unit): String? {
        bridge.getCredentialsViaBiometricAuth(1.0)
        settled()
        answer()
        return settled()
    }

    @Test
    fun notificationDeviceTokenIsThisInstallsToken() {
        bridge.getNotificationDeviceToken(1.0)
        val first = settled()!!
        // The token is a 36-character string of hex digits and dashes, the shape of a UUID.
        assertTrue(first, first.matches(Regex("""window\.NativeAsyncBridge\.resolve\(1\.0, "[0-9a-f-]{36}"\);""")))
        bridge.getNotificationDeviceToken(1.0)
        // The token is kept after the first request, so a second call settles with the same
        // script.
        assertEquals(first, settled())
    }

    @Test
    fun biometricSupportNeedsAnEnrolledStrongBiometric() {
        // Support is reported only while the manager says a biometric is enrolled and
        // authentication is possible; either one failing gives false.
        assertTrue(bridge.deviceSupportsBiometricAuth())
        biometrics().setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        assertFalse(bridge.deviceSupportsBiometricAuth())
        biometrics().setCanAuthenticate(false)
        assertFalse(bridge.deviceSupportsBiometricAuth())
    }

    @Test
    fun storedCredentialsAreReportedUntilCleared() {
        assertFalse(bridge.areBiometricCredentialsAvailable())
        assertNull(bridge.getBiometricUsername())
        store()
        assertTrue(bridge.areBiometricCredentialsAvailable())
        assertEquals("ann", bridge.getBiometricUsername())
        bridge.clearBiometricCredentials()
        assertFalse(bridge.areBiometricCredentialsAvailable())
        assertNull(bridge.getBiometricUsername())
    }

    @Test
    fun storingCredentialsEncryptsThePasswordWithTheUnlockedCipher() {
        assertEquals(resolved("true"), store())
        val prefs = activity.getSharedPreferences("credentials", Context.MODE_PRIVATE)
        // The stored password is not kept as plain text.
        assertFalse(prefs.getString("PASSWORD", "")!!.contains("s3cret"))
        // Decrypting with a cipher built from the stored IV recovers both values, so the password
        // was encrypted with the cipher the prompt unlocked.
        val iv = CredentialManager.getBiometricCipherIv(activity)!!
        assertEquals(CredentialManager.CredentialSet("ann", "s3cret"),
            CredentialManager.getCredentials(activity, CredentialManager.getBiometricDecryptCipher(iv)))
    }

    @Test
    fun storingCredentialsCancelledOrFailed() {
        // Both cancel codes settle storing with false; any other error code, here 7, rejects with
        // the prompt's message.
        assertEquals(resolved("false"), store { ShadowBiometricSensor.fail(BIOMETRIC_CANCEL, "Not now") })
        assertEquals(resolved("false"), store { ShadowBiometricSensor.fail(BACK_ARROW_BIOMETRIC_CANCEL, "Cancelled") })
        assertEquals(rejected("Too many attempts"), store { ShadowBiometricSensor.fail(7, "Too many attempts") })
        assertFalse(bridge.areBiometricCredentialsAvailable())

        // With no biometric enrolled the call rejects at once, without showing a prompt.
        biometrics().setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)
        bridge.storeCredentialsViaBiometricAuth(1.0, "ann", "s3cret")
        assertEquals(rejected("Device does not support biometrics or they are not set up."), settled())
        assertFalse(ShadowBiometricSensor.isPrompting)
    }

    @Test
    fun savedCredentialsComeBackAfterThePrompt() {
        store()
        // The credentials reach the page as a JavaScript object literal.
        assertEquals(resolved("{ username: \"ann\", password: \"s3cret\" }"), getCredentials(ShadowBiometricSensor::succeed))
    }

    @Test
    fun gettingCredentialsWithNoneSavedOrCancelled() {
        // With nothing saved the call rejects before any prompt is shown.
        bridge.getCredentialsViaBiometricAuth(1.0)
        assertEquals(rejected("No saved credentials"), settled())
        assertFalse(ShadowBiometricSensor.isPrompting)

        store()
        // On reading, the two cancels differ: BIOMETRIC_CANCEL resolves with undefined, while the
        // back-arrow cancel rejects with its message.
        assertEquals(resolved("undefined"), getCredentials { ShadowBiometricSensor.fail(BIOMETRIC_CANCEL, "Use password") })
        assertEquals(rejected("Cancelled"), getCredentials { ShadowBiometricSensor.fail(BACK_ARROW_BIOMETRIC_CANCEL, "Cancelled") })
    }

    @Test
    fun savedCredentialsWhoseKeysAreInvalidatedOrGone() {
        store()
        // Enrolling another biometric invalidates the stored key, so the bridge rejects before
        // prompting.
        AndroidKeyStoreProvider.enrollBiometric()
        bridge.getCredentialsViaBiometricAuth(1.0)
        assertEquals(rejected("Key permanently invalidated"), settled())
        assertFalse(ShadowBiometricSensor.isPrompting)

        // Restored onto another device: the preferences come back, the key store's keys don't.
        AndroidKeyStoreProvider.install()
        // The empty key store leaves the saved preferences unusable, so the username is no longer
        // reported as "ann".
        assertNotEquals("ann", bridge.getBiometricUsername())
        // The prompt succeeds, yet the credentials cannot be recovered, so the call rejects.
        assertEquals(rejected("Could not retrieve credentials."), getCredentials(ShadowBiometricSensor::succeed))
    }

    @Test
    fun nativeEventsReachAnalyticsAndTheFirstLoginOnce() {
        bridge.recordNativeEvent("login", """{"method":"password","attempts":2,"score":1.5,"tags":[1]}""")
        bridge.recordNativeEvent("login", "")
        bridge.recordNativeEvent("lesson_done", "{not json")
        // Events are read from the analytics instance for the same application context the bridge
        // logs to.
        val events = FirebaseAnalytics.getInstance(activity).loggedEvents
        // first_login is logged once, before the first login event only, although login is
        // recorded twice.
        assertEquals(listOf("first_login", "login", "login", "lesson_done"), events.map { it.first })
        val params = events[1].second!!
        // Strings, integers and doubles become bundle entries; the array under tags is dropped.
        assertEquals(setOf("method", "attempts", "score"), params.keySet())
        assertEquals("password", params.getString("method"))
        assertEquals(2, params.getInt("attempts"))
        assertEquals(1.5, params.getDouble("score"), 0.0)
        // An empty or unparsable parameter string still logs the event, with an empty bundle.
        assertTrue(events[2].second!!.isEmpty && events[3].second!!.isEmpty)
    }
}
