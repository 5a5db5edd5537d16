// The host's part, shared by the start and the tests: it starts the server stand-in, publishes the
// Remote Config template, initialises Firebase, registers the keystore provider and creates the
// module with the application and an activity as its app context. Settings are brp.* properties.
package com.eltetra.attestation

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import okhttp3.Request
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Sequence
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStore
import stubs.ApiServer
import java.io.File
import java.security.KeyStore
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64

class Host {
    val app = RuntimeEnvironment.getApplication()!!
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()!!
    private val definition = BRPlayAttestationModule().apply {
        appContext.reactContext = app
        appContext.currentActivity = activity
    }.definition()

    init {
        trusted
        System.setProperty("brp.remoteconfig.template", setting("template", "example/remote-config.json"))
        com.google.firebase.FirebaseApp.initializeApp(app)
        AndroidKeyStore.register()
    }

    fun call(function: String, vararg args: Any?) = definition.call(function, *args)

    // As a user who allows notifications in the permission dialog.
    fun grantNotifications() = shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    // The download service's work: fetch the request's URI, write its destination, mark it done.
    fun playDownload(id: Long) {
        val request = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(id))
        Routes.http.newCall(Request.Builder().url(request.uri.toString()).build()).execute().use {
            val bytes = it.body.bytes()
            File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
            request.bytesSoFar = bytes.size.toLong()
            request.status = if (it.isSuccessful) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED
        }
    }

    // Reads an attestAsync result back: whether the signature verifies with the leaf's key over the
    // signed text, and the challenge that the leaf's key attestation extension carries.
    fun verify(result: Map<*, *>, challenge: String): Pair<Boolean, String> {
        val leaf = CertificateFactory.getInstance("X.509").generateCertificate(
            Base64.getDecoder().decode((result["certificate_chain"] as List<*>)[0] as String).inputStream())
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(leaf.publicKey)
            update("ElteTra session v1\n$challenge".toByteArray())
        }
        val description = ASN1Sequence.getInstance(ASN1OctetString.getInstance(
            (leaf as X509Certificate).getExtensionValue("1.3.6.1.4.1.11129.2.1.17")).octets)
        return signature.verify(Base64.getDecoder().decode(result["signature"] as String)) to
            String(ASN1OctetString.getInstance(description.getObjectAt(4)).octets)
    }

    companion object {
        fun setting(name: String, default: String): String = System.getProperty("brp.$name") ?: default

        // The JVM trusts the server stand-in's certificate through a trust store of its own.
        private val trusted by lazy {
            val certificate = ApiServer.start(File(setting("data", "example/data")))
            val store = File.createTempFile("brp", ".p12").apply { deleteOnExit() }
            KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("server", certificate) }
                .store(store.outputStream(), "brp".toCharArray())
            System.setProperty("javax.net.ssl.trustStore", store.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "brp")
        }
    }
}
