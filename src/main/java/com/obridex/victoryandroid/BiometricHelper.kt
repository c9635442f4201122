/*
 * Stores and reads back credentials whose encryption is gated by strong biometric authentication,
 * using the AndroidX biometric prompt. The public methods get a cipher from CredentialManager and
 * bundle it with localized prompt text and two result callbacks into BiometricPromptOptions.
 * promptForBiometricAuth then shows the prompt on the main thread. After a successful prompt, the
 * authenticated cipher goes back to CredentialManager to encrypt or decrypt, and the
 * PromiseAdaptor settles with a boolean, the credentials, an empty value or an error message.
 * Reading depends on an earlier store, because the decrypt cipher needs the saved IV.
 */
package com.obridex.victoryandroid

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import java.util.concurrent.Executor
import javax.crypto.Cipher

/**
 * Sent when the prompt's negative (cancel) button is pressed. Both store and read treat it as a
 * cancellation rather than an error.
 */
const val BIOMETRIC_CANCEL = BiometricPrompt.ERROR_NEGATIVE_BUTTON
/**
 * Sent when the user dismisses the prompt, for example with back. Only the store path treats it as
 * a cancellation; the read path rejects with its message.
 */
const val BACK_ARROW_BIOMETRIC_CANCEL = BiometricPrompt.ERROR_USER_CANCELED

/**
 * Helper wrapper around the BiometricPrompt library
 */
class BiometricHelper(private val mainActivity: MainActivity) {
    /**
     * Main-thread executor. It both runs the prompt setup and receives the prompt's callbacks.
     */
    private val executor: Executor = ContextCompat.getMainExecutor(mainActivity)
    private val biometricManager: BiometricManager = BiometricManager.from(mainActivity)
    /**
     * Cleared after it runs, so any given callback fires at most once.
     */
    private var onEnrollComplete: (() -> Unit)? = null
    private val biometricEnrollLauncher: ActivityResultLauncher<Intent> =
        mainActivity.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            // Notify the pending enrollment callback once, unless enrollment was cancelled
            if (result.resultCode != Activity.RESULT_CANCELED) {
                onEnrollComplete?.invoke()
                onEnrollComplete = null
            }
        }

    fun deviceSupportsBiometricAuth(): Boolean {
        val canAuthenticate = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        val result = canAuthenticate == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED

        // The expression reduces to canAuthenticate == BIOMETRIC_SUCCESS. For NONE_ENROLLED,
        // result is true, so the method returns false. For any other non-success code, the second
        // clause is true, so it also returns false.
        return !(result || canAuthenticate != BiometricManager.BIOMETRIC_SUCCESS && !result)
    }

    fun clearBiometricCredentials() {
        CredentialManager.clearCredentials(mainActivity)
    }

    /**
     * Checks strong-biometric availability first, so a device without enrolled strong biometrics
     * rejects without ever showing a prompt.
     */
    fun storeCredentialsViaBiometricAuth(username: String, password: String, promise: PromiseAdaptor) {
        if (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) !=
            BiometricManager.BIOMETRIC_SUCCESS) {
            promise.reject("Device does not support biometrics or they are not set up.")
            return
        }

        // The encrypt cipher is built while the options are constructed, so a failure creating it
        // lands in this catch. Anything thrown later inside the posted prompt runnable does not
        // reach it.
        try {
            promptForBiometricAuth(
                BiometricPromptOptions(
                    getString(R.string.biometric_setup_title),
                    getString(R.string.biometric_setup_subtitle),
                    getString(R.string.biometric_setup_cancel),
                    { errorCode, errString ->
                        if (errorCode == BIOMETRIC_CANCEL || errorCode == BACK_ARROW_BIOMETRIC_CANCEL) {
                            // A cancel resolves false instead of rejecting, so the caller can tell
                            // "declined" apart from a failure.
                            promise.resolve(false)
                        } else {
                            promise.reject(errString.toString())
                        }
                    },
                    { result ->
                        val cipher = result.cryptoObject?.cipher
                        if (cipher != null) {
                            // The cipher comes from the authentication result, which means it is
                            // the one the prompt unlocked. That is what allows it to encrypt with
                            // the biometric-bound key.
                            CredentialManager.setCredentials(mainActivity, username, password, cipher)
                            promise.resolve(true)
                        } else {
                            promise.reject("Unable to encrypt credentials")
                        }
                    },
                    CredentialManager.getBiometricEncryptCipher()
                )
            )
        } catch (err: Exception) {
            promise.reject(err.message ?: "Unknown error showing biometric prompt")
        }
    }

    fun getCredentialsViaBiometricAuth(promise: PromiseAdaptor) {
        // If no IV was saved, nothing was stored, so the method rejects before any prompt appears.
        val ivInfo = CredentialManager.getBiometricCipherIv(mainActivity)
        if (ivInfo == null) {
            promise.reject("No saved credentials")
            return
        }
        try {
            // A key invalidated by a new biometric enrollment makes the decrypt cipher throw here,
            // before the prompt is queued.
            promptForBiometricAuth(
                BiometricPromptOptions(
                    getString(R.string.biometric_login_title),
                    getString(R.string.biometric_login_subtitle),
                    getString(R.string.biometric_login_cancel),
                    { errorCode, errString ->
                        if (errorCode == BIOMETRIC_CANCEL) {
                            // User cancelled: resolve without a value
                            promise.resolve()
                        } else {
                            promise.reject(errString.toString())
                        }
                    },
                    { result ->
                        val cipher = result.cryptoObject?.cipher
                        if (cipher != null) {
                            // A null result means the decrypt step produced nothing usable, and it
                            // is reported as a distinct rejection.
                            val credentials = CredentialManager.getCredentials(mainActivity, cipher)
                            if (credentials == null) {
                                promise.reject("Could not retrieve credentials.")
                            } else {
                                promise.resolve(credentials)
                            }
                        } else {
                            promise.reject("Unable to decrypt credentials")
                        }
                    },
                    CredentialManager.getBiometricDecryptCipher(ivInfo)
                ))
        } catch (err: Exception) {
            promise.reject(err.message ?: "Unknown error showing biometric prompt")
        }
    }

    private fun promptForBiometricAuth(options: BiometricPromptOptions) {
        // The prompt is built and authenticated inside a main-thread task, so callers may invoke
        // this method from any thread.
        executor.execute {
            val biometricPrompt = BiometricPrompt(
                mainActivity, executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        super.onAuthenticationError(errorCode, errString)
                        // The callback is re-posted instead of called directly, so the options
                        // callback runs in a later main-thread task after the library's own
                        // handling returns.
                        executor.execute {
                            options.onAuthenticationError(errorCode, errString)
                        }
                    }

                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        executor.execute {
                            options.onAuthenticationSucceeded(result)
                        }
                    }
                })

            val promptInfo: BiometricPrompt.PromptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(options.title)
                .setSubtitle(options.subtitle)
                .setNegativeButtonText(options.cancelButton)
                .build()

            // Wrapping the cipher in a CryptoObject ties the authentication to that cipher's key.
            // On success, the same cipher comes back in the result.
            biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(options.cipher))
        }
    }

    /**
     * Holds the prompt text, both outcome callbacks and the cipher to unlock.
     * promptForBiometricAuth reads each field exactly once.
     */
    internal class BiometricPromptOptions(val title: String, val subtitle: String, val cancelButton: String,
                                 val onAuthenticationError: (errorCode: Int, errString: CharSequence) -> Unit,
                                 val onAuthenticationSucceeded: (result: BiometricPrompt.AuthenticationResult) -> Unit,
                                 val cipher: Cipher)

    private fun getString(@StringRes id: Int): String {
        return mainActivity.getString(id)
    }
}
