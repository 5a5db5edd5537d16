// Stand-in for the AndroidKeyStore of a device's secure hardware: a JCA provider with software EC
// keys, each with a chain of a root and a leaf whose key attestation extension
// (OID 1.3.6.1.4.1.11129.2.1.17) carries the attestation challenge.
package stubs

import android.security.keystore.KeyGenParameterSpec
import org.bouncycastle.asn1.*
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.io.InputStream
import java.io.OutputStream
import java.math.BigInteger
import java.security.*
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.*

class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "Software keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    companion object {
        private val bouncyCastle = BouncyCastleProvider()
        val entries = Collections.synchronizedMap(mutableMapOf<String, Array<Certificate>>())

        fun register() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStore())
        }
    }

    class Generator : KeyPairGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }

        override fun generateKeyPair(): KeyPair {
            val ec = KeyPairGenerator.getInstance("EC", bouncyCastle).apply { initialize(spec.algorithmParameterSpec) }
            val root = ec.generateKeyPair()
            val pair = ec.generateKeyPair()
            val description = DERSequence(arrayOf(ASN1Integer(3), ASN1Enumerated(0), ASN1Integer(4), ASN1Enumerated(0),
                DEROctetString(spec.attestationChallenge), DEROctetString(ByteArray(0)), DERSequence(), DERSequence()))
            entries[spec.keystoreAlias] = arrayOf(certificate(pair.public, root.private, description), certificate(root.public, root.private, null))
            return pair
        }

        private fun certificate(key: PublicKey, signer: PrivateKey, description: ASN1Encodable?): Certificate {
            val now = Date()
            val builder = JcaX509v3CertificateBuilder(X500Name("CN=Software attestation root"), BigInteger.valueOf(System.nanoTime()),
                now, Date(now.time + 86_400_000), X500Name(if (description == null) "CN=Software attestation root" else "CN=Android Keystore Key"), key)
            if (description != null) builder.addExtension(ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17"), false, description)
            return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").setProvider(bouncyCastle).build(signer)))
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetCertificateChain(alias: String) = entries[alias]
        override fun engineContainsAlias(alias: String) = alias in entries
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = alias in entries
        override fun engineGetCertificate(alias: String) = entries[alias]?.first()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetKey(alias: String, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }
}
