/*
 * Registers an in-memory JCA provider under the name AndroidKeyStore. It offers a KeyStore plus EC
 * pair and AES key generators that take a KeyGenParameterSpec, make keys with the JVM's own
 * providers, and file them under the spec's alias in one shared map.
 */
package dev.brinotec.kestrel.host

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Stand-in of the device's Android key store: a JCA provider named "AndroidKeyStore" keeping EC
 * signing key pairs and AES keys, generated from a [KeyGenParameterSpec], in memory.
 */
class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "in-memory stand-in of the Android key store") {
    private val stored = ConcurrentHashMap<String, Any>()

    init {
        service("KeyStore", NAME) { Store() }
        service("KeyPairGenerator", "EC") { EcPairs() }
        service("KeyGenerator", "AES") { AesKeys() }
    }

    private fun service(type: String, algorithm: String, create: () -> Any) =
        putService(object : Service(this, type, algorithm, AndroidKeyStoreStandIn::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?) = create()
        })

    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineContainsAlias(alias: String) = stored.containsKey(alias)
        override fun engineAliases() = Collections.enumeration(stored.keys)
        override fun engineSize() = stored.size
        override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val entry = stored[alias]) {
            is KeyPair -> entry.private
            else -> entry as? SecretKey
        }
        override fun engineGetCertificate(alias: String): Certificate? =
            (stored[alias] as? KeyPair)?.let { KeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        // Gives only secret-key entries and yields null for an EC alias, where the device store
        // returns a PrivateKeyEntry.
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            (stored[alias] as? SecretKey)?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineIsKeyEntry(alias: String) = stored.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineDeleteEntry(alias: String) { stored.remove(alias) }
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineSetKeyEntry(alias: String, key: Key?, password: CharArray?, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetKeyEntry(alias: String, key: ByteArray?, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate?) = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
    }

    /** The key store hands out a public key through a certificate; this one carries only the key. */
    private class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun getPublicKey() = key
        override fun verify(key: PublicKey) = unsupported()
        override fun verify(key: PublicKey, sigProvider: String) = unsupported()
        override fun toString() = "stand-in certificate of $key"
    }

    private inner class EcPairs : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun initialize(keysize: Int, random: SecureRandom?) = unsupported()
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun generateKeyPair(): KeyPair = KeyPairGenerator.getInstance("EC").run {
            initialize(spec.algorithmParameterSpec)
            generateKeyPair()
        }.also { stored[spec.keystoreAlias] = it }
    }

    private inner class AesKeys : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec
        override fun engineInit(random: SecureRandom?) = unsupported()
        override fun engineInit(keysize: Int, random: SecureRandom?) = unsupported()
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineGenerateKey(): SecretKey {
            // The key bytes live in ordinary memory and getEncoded returns them, while keys of the
            // device key store return no encoding.
            val bytes = ByteArray((spec.keySize.takeIf { it > 0 } ?: 256) / 8).also(SecureRandom()::nextBytes)
            return SecretKeySpec(bytes, "AES").also { stored[spec.keystoreAlias] = it }
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /** Puts a fresh, empty key store in place of any earlier one; called by the host, never by the app. */
        fun install() {
            Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStandIn())
        }

        private fun unsupported(): Nothing = throw UnsupportedOperationException("not used by the app")
    }
}
