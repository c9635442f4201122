/*
 * Keeps a username and password in a private preferences file, each encrypted with AES/CBC under a
 * key held in the Android key store. The username uses a key that needs no user authentication.
 * The password is sealed with a cipher the caller passes in, built from a separate key that
 * requires user authentication. Each value is stored beside its Base64 IV under the same name plus
 * "_IV". To read the password, a caller takes the IV from getBiometricCipherIv, builds a cipher
 * with getBiometricDecryptCipher, has the user authenticate, then calls getCredentials.
 */
package com.obridex.victoryandroid

import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.content.SharedPreferences
import android.content.SharedPreferences.Editor
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties.PURPOSE_DECRYPT
import android.security.keystore.KeyProperties.PURPOSE_ENCRYPT
import android.util.Base64
import java.nio.charset.Charset
import java.security.KeyStore
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec

class CredentialManager {
  companion object {
    private const val credentialsPrefsName = "credentials"
    private const val usernameKey = "USERNAME"
    private const val passwordKey = "PASSWORD"
    private const val regularEncryptKeyName = "REGULAR_ENCRYPT_KEY"
    private const val biometricEncryptKeyName = "BIOMETRIC_ENCRYPT_KEY"

    /**
     * The password cipher is expected in encrypt mode from getBiometricEncryptCipher, while the
     * username cipher is made here. Both values and both IVs go into one editor and are written
     * together by apply.
     */
    fun setCredentials(
      context: Context,
      username: String,
      password: String,
      biometricCipher: Cipher,
    ) {
      val prefs = context.getSharedPreferences(credentialsPrefsName, MODE_PRIVATE)
      with(prefs.edit()) {
        storeEncrypted(this, usernameKey, username, getCipher(Cipher.ENCRYPT_MODE, null, false))
        storeEncrypted(this, passwordKey, password, biometricCipher)
        apply()
      }
    }

    /**
     * Returns null if either value is missing or fails to decrypt. biometricCipher must already
     * hold the password's IV, because the stored password IV is not read here.
     */
    fun getCredentials(context: Context, biometricCipher: Cipher): CredentialSet? {
      val prefs = context.getSharedPreferences(credentialsPrefsName, MODE_PRIVATE)
      val username = getEncrypted(prefs, usernameKey, null) ?: return null
      val password = getEncrypted(prefs, passwordKey, biometricCipher) ?: return null
      return CredentialSet(username, password)
    }

    fun getUsername(context: Context): String? {
      val prefs = context.getSharedPreferences(credentialsPrefsName, MODE_PRIVATE)
      return getEncrypted(prefs, usernameKey, null)
    }

    /**
     * Returns the IV the password was encrypted with, or null if none is stored
     */
    fun getBiometricCipherIv(context: Context): ByteArray? {
      val prefs = context.getSharedPreferences(credentialsPrefsName, MODE_PRIVATE)
      return (prefs.getString(getIvKey(passwordKey), null) ?: return null).decodeBase64()
    }

    /**
     * Removes the four entries that setCredentials writes; the key store keys stay and are reused
     * on the next store.
     */
    fun clearCredentials(context: Context) {
      val prefs = context.getSharedPreferences(credentialsPrefsName, MODE_PRIVATE)
      with(prefs.edit()) {
        remove(usernameKey)
        remove(getIvKey(usernameKey))
        remove(passwordKey)
        remove(getIvKey(passwordKey))
        apply()
      }
    }

    fun getBiometricEncryptCipher(): Cipher {
      return getCipher(Cipher.ENCRYPT_MODE, null, true)
    }

    fun getBiometricDecryptCipher(iv: ByteArray): Cipher {
      return getCipher(Cipher.DECRYPT_MODE, iv, true)
    }

    /**
     * Checks only that both values and their IVs exist, not that the key store key can still
     * decrypt them.
     */
    fun areBiometricCredentialsAvailable(context: Context): Boolean {
      val prefs = context.getSharedPreferences(credentialsPrefsName, MODE_PRIVATE)
      if (!prefs.contains(usernameKey) || !prefs.contains(passwordKey)) {
        return false
      }
      if (!prefs.contains(getIvKey(usernameKey)) || !prefs.contains(getIvKey(passwordKey))) {
        return false
      }
      return true
    }

    /**
     * With key "PASSWORD", the ciphertext goes under "PASSWORD" and the IV under "PASSWORD_IV". An
     * encrypt cipher set up without an IV picks a random one, which cipher.iv reports here.
     */
    private fun storeEncrypted(prefs: Editor, key: String, value: String, cipher: Cipher) {
      val valueBytes = value.toByteArray(Charset.defaultCharset())
      val encryptedBytes = cipher.doFinal(valueBytes)
      prefs.putString(key, encryptedBytes.encodeBase64())
      prefs.putString(getIvKey(key), cipher.iv.encodeBase64())
    }

    private fun getEncrypted(
      prefs: SharedPreferences,
      key: String,
      cipherToUse: Cipher?,
    ): String? {
      val encryptedValue = prefs.getString(key, null) ?: return null
      // Base64.DEFAULT output ends in a newline, and trim drops it before decoding.
      val encryptedBytes = encryptedValue.trim().decodeBase64()
      // With no cipher supplied, a regular-key cipher is built from the value's stored IV; a
      // missing IV makes the read return null.
      val cipher = cipherToUse
        ?: getCipher(
          Cipher.DECRYPT_MODE,
          (prefs.getString(getIvKey(key), null) ?: return null).decodeBase64(),
          false,
        )
      // Must match the charset used in storeEncrypted, or non-ASCII text would not round-trip.
      // A key store key that is gone, as on a restore to another device, was just made anew and
      // can't decrypt the value, which then reads as absent.
      return try {
        String(cipher.doFinal(encryptedBytes), Charset.defaultCharset())
      } catch (e: BadPaddingException) {
        null
      }
    }

    private fun ByteArray.encodeBase64(): String {
      return Base64.encodeToString(this, Base64.DEFAULT)
    }

    private fun String.decodeBase64(): ByteArray {
      return Base64.decode(this, Base64.DEFAULT)
    }

    private fun getCipher(mode: Int, iv: ByteArray?, isBiometric: Boolean): Cipher {
      return Cipher.getInstance("AES/CBC/PKCS7Padding").apply {
        val secretKey = getSecretKey(isBiometric)
        if (iv != null) {
          init(mode, secretKey, IvParameterSpec(iv))
        } else {
          init(mode, secretKey)
        }
      }
    }

    /**
     * Looks up the named key and generates it on first use, so the first encrypt creates it.
     * load(null) must run before the Android key store can be queried.
     */
    private fun getSecretKey(forBiometric: Boolean): SecretKey {
      val keystore = KeyStore.getInstance("AndroidKeyStore")
      keystore.load(null)
      return keystore.getKey(
        if (forBiometric) biometricEncryptKeyName else regularEncryptKeyName,
        null,
      )?.let { it as SecretKey } ?: (if (forBiometric) {
        generateBiometricKey()
      } else {
        generateRegularKey()
      })
    }

    /**
     * Block mode and padding must match the transformation in getCipher, or init fails. A cipher
     * from this key can't run until the user authenticates, and from API 24 a new biometric
     * enrollment invalidates the key.
     */
    private fun generateBiometricKey(): SecretKey {
      val builder = KeyGenParameterSpec.Builder(
        biometricEncryptKeyName,
        PURPOSE_ENCRYPT or PURPOSE_DECRYPT,
      ).setBlockModes("CBC").setEncryptionPaddings("PKCS7Padding").setUserAuthenticationRequired(true)
      if (VERSION.SDK_INT >= VERSION_CODES.N) {
        builder.setInvalidatedByBiometricEnrollment(true)
      }
      return generateSecretKey(builder.build())
    }

    private fun generateRegularKey(): SecretKey {
      val builder = KeyGenParameterSpec.Builder(
        regularEncryptKeyName,
        PURPOSE_ENCRYPT or PURPOSE_DECRYPT,
      ).setBlockModes("CBC").setEncryptionPaddings("PKCS7Padding")
      return generateSecretKey(builder.build())
    }

    private fun generateSecretKey(keyGenParameterSpec: KeyGenParameterSpec): SecretKey {
      val keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
      keyGenerator.init(keyGenParameterSpec)
      return keyGenerator.generateKey()
    }

    private fun getIvKey(key: String): String {
      return "${key}_IV"
    }
  }

  data class CredentialSet(val username: String, val password: String)
}
