/*
 * Keeps one phone login session in private SharedPreferences as JSON, encrypted with an AES-GCM
 * key held in the Android Keystore. Every access to the stored entry runs under a process-wide
 * lock, and PhoneSessionEvents.notifyChanged is called after that lock is released whenever the
 * entry may have changed. Entries that cannot be read, or that belong to another endpoint, are
 * deleted rather than returned.
 */
package dev.brinotec.kestrel.core.phone

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.serialization.json.Json
import java.security.KeyStore

class PhoneSessionStore(context: Context) {
    private val applicationContext = context.applicationContext
    private val json = Json { ignoreUnknownKeys = true }
    private val prefs = applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Returns the session only if it decrypts, parses and was saved for this baseUrl. Any failure
     * in those steps deletes the entry, notifies listeners and returns null. A missing entry
     * returns null without notifying.
     */
    fun load(baseUrl: String): PhoneSession? {
        var shouldNotify = false
        try {
            synchronized(WRITE_LOCK) {
                val encoded = prefs.getString(KEY_SESSION, null) ?: return null
                return runCatching {
                    json.decodeFromString(PhoneSession.serializer(), decrypt(encoded))
                }.mapCatching {
                    require(it.apiBaseUrl == baseUrl) { "Session belongs to another endpoint" }
                    it
                }.getOrElse {
                    removeLocked()
                    shouldNotify = true
                    null
                }
            }
        } finally {
            // Runs after the synchronized block has exited, so listeners never run while
            // WRITE_LOCK is held.
            if (shouldNotify) PhoneSessionEvents.notifyChanged()
        }
    }

    /**
     * Encrypts outside the lock, then writes with a synchronous commit. If the commit fails, the
     * previous value (or its absence) is put back, listeners are still notified, and an
     * IllegalStateException is thrown.
     */
    fun save(session: PhoneSession) {
        val encrypted = encrypt(json.encodeToString(PhoneSession.serializer(), session))
        val committed: Boolean
        synchronized(WRITE_LOCK) {
            val previous = prefs.getString(KEY_SESSION, null)
            committed = prefs.edit().putString(KEY_SESSION, encrypted).commit()
            if (!committed) {
                // Restore the previously stored session when the write fails.
                if (previous == null) removeLocked()
                else prefs.edit().putString(KEY_SESSION, previous).commit()
            }
        }
        PhoneSessionEvents.notifyChanged()
        check(committed) { "Failed to persist phone session" }
    }

    fun clear() {
        val cleared = synchronized(WRITE_LOCK) { removeLocked() }
        PhoneSessionEvents.notifyChanged()
        check(cleared) { "Failed to clear phone session" }
    }

    /**
     * Removes the entry if it cannot be decoded or if PhoneSessionClearRule accepts sentToken
     * against the stored token, and returns whether that happened. With no entry it returns false
     * and does not notify.
     */
    fun clearIfToken(sentToken: String): Boolean {
        var cleared = false
        var committed = true
        synchronized(WRITE_LOCK) {
            val encoded = prefs.getString(KEY_SESSION, null) ?: return@synchronized
            val currentToken = runCatching {
                json.decodeFromString(PhoneSession.serializer(), decrypt(encoded)).accessToken
            }.getOrNull()
            if (currentToken == null || PhoneSessionClearRule.matchesStoredToken(sentToken, currentToken)) {
                cleared = true
                if (!removeLocked()) committed = false
            }
        }
        if (cleared) PhoneSessionEvents.notifyChanged()
        check(committed) { "Failed to clear phone session" }
        return cleared
    }

    private fun removeLocked(): Boolean = prefs.edit().remove(KEY_SESSION).commit()

    /**
     * The IV comes from the cipher because the key requires randomized encryption, so the same
     * session encrypts differently on each call.
     */
    private fun encrypt(plainText: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
        val encrypted = cipher.doFinal(plainText.toByteArray(Charsets.UTF_8))
        val iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
        val payload = Base64.encodeToString(encrypted, Base64.NO_WRAP)
        return "$iv:$payload"
    }

    private fun decrypt(encoded: String): String {
        // Base64 never contains ':', so the first colon separates the IV from the ciphertext. A
        // missing colon throws, and callers treat that as an unreadable session.
        val parts = encoded.split(':', limit = 2)
        require(parts.size == 2) { "Malformed phone session payload" }
        val iv = Base64.decode(parts[0], Base64.NO_WRAP)
        val payload = Base64.decode(parts[1], Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateSecretKey(),
            GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv),
        )
        // The 128-bit GCM tag is checked here, so altered data or data from a different key
        // throws.
        return cipher.doFinal(payload).toString(Charsets.UTF_8)
    }

    /**
     * If no secret key is stored under KEY_ALIAS, a new one is generated, and anything encrypted
     * earlier can no longer be decrypted.
     */
    private fun getOrCreateSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        (keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.secretKey?.let {
            return it
        }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    companion object {
        private const val PREFS_NAME = "kestrel_phone_auth"
        private const val KEY_SESSION = "phone_session"
        private const val KEY_ALIAS = "kestrel-phone-session"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val ANDROID_KEY_STORE = "AndroidKeyStore"
        private const val GCM_TAG_LENGTH_BITS = 128
        /**
         * Shared by every instance, so stores over the same preferences serialize their access.
         */
        private val WRITE_LOCK = Any()
    }
}
