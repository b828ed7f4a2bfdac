// Stand-in for the device's "AndroidKeyStore" JCA provider, not the real Android keystore: AES keys are
// made and kept in this JVM's memory, as plain keys that the JDK's "AES/GCM/NoPadding" cipher uses.
// Enough for MasterKey and EncryptedSharedPreferences. StubHost registers it (tests and the start command);
// the app never does.
package com.velmeza.itrade.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStub : Provider(NAME, "1.0", "In-memory stand-in for the Android keystore") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val keys = ConcurrentHashMap<String, SecretKey>()
        private val created = ConcurrentHashMap<String, Date>()

        private fun keep(alias: String, key: SecretKey) {
            keys[alias] = key
            created[alias] = Date()
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String?, password: CharArray?): Key? = alias?.let { keys[it] }
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCreationDate(alias: String?): Date? = alias?.let { created[it] }
        override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) =
            keep(alias!!, key as? SecretKey ?: throw KeyStoreException("Only secret keys are kept"))
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) {
            throw KeyStoreException("Encoded keys are not supported")
        }
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) {
            // Certificate entries are refused here, unlike the Android keystore, which can hold
            // them.
            throw KeyStoreException("Certificates are not supported")
        }
        override fun engineDeleteEntry(alias: String?) {
            keys.remove(alias ?: return)
            created.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String?) = alias != null && keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String?) = engineContainsAlias(alias)
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {
            throw UnsupportedOperationException("The keystore cannot be exported")
        }
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) {
            random?.let { this.random = it }
        }

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            // Only the alias and key size are read from the spec; its purposes, block modes and
            // other limits are ignored, whereas the Android keystore binds them to the key and
            // enforces them on use.
            val spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")
            alias = spec.keystoreAlias
            if (spec.keySize > 0) bits = spec.keySize
            engineInit(random)
        }

        /**
         * A bare key size is accepted here, unlike the Android keystore, whose AES generator needs
         * a KeyGenParameterSpec.
         */
        override fun engineInit(keysize: Int, random: SecureRandom?) {
            bits = keysize
            engineInit(random)
        }

        override fun engineGenerateKey(): SecretKey {
            val key = SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, "AES")
            alias?.let { keep(it, key) }
            return key
        }
    }
}
