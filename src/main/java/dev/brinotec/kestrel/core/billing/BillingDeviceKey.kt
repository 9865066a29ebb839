/*
 * Keeps one P-256 signing key pair in the Android key store under a fixed alias and exposes its
 * public key and signatures as Base64 text. Both public methods go through keyStore(), which
 * creates the pair on first call, and they are synchronized on the same object so two first calls
 * cannot both generate a key.
 */
package dev.brinotec.kestrel.core.billing

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

object BillingDeviceKey {
    /**
     * Changing this alias makes a new key pair, so earlier signatures won't verify against the new
     * public key.
     */
    private const val ALIAS = "kestrel.billing.device.v1"

    @Synchronized
    fun publicKey(): String =
        Base64.encodeToString(keyStore().getCertificate(ALIAS).publicKey.encoded, Base64.NO_WRAP)

    @Synchronized
    fun sign(message: String): String {
        val privateKey = keyStore().getKey(ALIAS, null) as PrivateKey
        return Signature.getInstance("SHA256withECDSA").run {
            initSign(privateKey)
            update(message.toByteArray(Charsets.UTF_8))
            // The signature bytes are DER-encoded ECDSA; NO_WRAP keeps the Base64 free of line
            // breaks.
            Base64.encodeToString(sign(), Base64.NO_WRAP)
        }
    }

    // Loads the Android key store, creating the EC signing key pair on first use.
    private fun keyStore(): KeyStore {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!keyStore.containsAlias(ALIAS)) {
            KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
                initialize(
                    KeyGenParameterSpec.Builder(
                        ALIAS,
                        KeyProperties.PURPOSE_SIGN,
                    ).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                        .setDigests(KeyProperties.DIGEST_SHA256)
                        .build(),
                )
                generateKeyPair()
            }
        }
        return keyStore
    }
}
