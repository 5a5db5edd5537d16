// Stand-in for the AndroidKeyStore of a device's secure hardware: a JCA provider with software EC
// keys, kept in one in-memory store, each with a chain of a leaf and a root; the leaf's key
// attestation extension (OID 1.3.6.1.4.1.11129.2.1.17) carries the attestation challenge.
package stubs

import android.security.keystore.KeyGenParameterSpec
import org.bouncycastle.asn1.*
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.*
import org.bouncycastle.jcajce.provider.keystore.pkcs12.PKCS12KeyStoreSpi.BCPKCS12KeyStore
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import java.math.BigInteger
import java.security.*
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date

class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "Software keystore") {
    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", "", null, null) {
            override fun newInstance(parameter: Any?) = store
        })
        put("KeyPairGenerator.EC", Generator::class.java.name)
    }

    companion object {
        private val bouncyCastle = BouncyCastleProvider()
        private val store = BCPKCS12KeyStore()

        fun register() = Security.getProvider("AndroidKeyStore") ?: Security.addProvider(AndroidKeyStore())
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
            store.engineSetKeyEntry(spec.keystoreAlias, pair.private, null,
                arrayOf(certificate("CN=Key", pair.public, root.private, description), certificate("CN=Root", root.public, root.private, null)))
            return pair
        }

        private fun certificate(subject: String, key: PublicKey, signer: PrivateKey, description: ASN1Encodable?): Certificate {
            val builder = JcaX509v3CertificateBuilder(X500Name("CN=Root"), BigInteger.valueOf(System.nanoTime()), Date(), Date(4_102_444_800_000), X500Name(subject), key)
            if (description != null) builder.addExtension(ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17"), false, description)
            return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withECDSA").setProvider(bouncyCastle).build(signer)))
        }
    }
}
