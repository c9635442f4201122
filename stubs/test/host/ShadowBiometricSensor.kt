// Stand-in for the device's biometric sensor and the user's finger (see README): a Robolectric
// shadow of the framework's BiometricPrompt that keeps what authenticate() was given, so the host
// can then succeed, handing the same CryptoObject back unlocked, or fail with an error code.
// Robolectric's own shadow hands back no CryptoObject. Given to tests with @Config(shadows = …).
package host

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(BiometricPrompt::class)
class ShadowBiometricSensor {
    @Implementation
    fun authenticate(
        crypto: BiometricPrompt.CryptoObject,
        cancel: CancellationSignal,
        executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) {
        pending = Triple(crypto, executor, callback)
    }

    companion object {
        private var pending: Triple<BiometricPrompt.CryptoObject, Executor, BiometricPrompt.AuthenticationCallback>? = null

        /** Whether a prompt is waiting for the user. */
        val isPrompting get() = pending != null

        fun succeed() = answer { (crypto, _, callback) ->
            callback.onAuthenticationSucceeded(
                BiometricPrompt.AuthenticationResult(crypto, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
            )
        }

        fun fail(errorCode: Int, message: String) = answer { (_, _, callback) ->
            callback.onAuthenticationError(errorCode, message)
        }

        private fun answer(reply: (Triple<BiometricPrompt.CryptoObject, Executor, BiometricPrompt.AuthenticationCallback>) -> Unit) {
            val session = pending ?: throw IllegalStateException("No biometric prompt is showing")
            pending = null
            session.second.execute { reply(session) }
        }

        @Resetter
        @JvmStatic
        fun reset() {
            pending = null
        }
    }
}
