// The host's part, shared by the start and the tests. Settings are brp.* system properties.
package com.eltetra.attestation

import android.Manifest
import android.app.*
import okhttp3.Request
import org.bouncycastle.asn1.*
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import stubs.*
import java.io.File
import java.security.*
import java.security.cert.*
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

    // The download service's work.
    fun playDownload(id: Long) {
        val request = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(id))
        Routes.http.newCall(Request.Builder().url(request.uri.toString()).build()).execute().use {
            val bytes = it.body.bytes()
            File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
            request.bytesSoFar = bytes.size.toLong()
            request.status = if (it.isSuccessful) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED
        }
    }

    // Whether the signature verifies with the leaf's key, and the leaf's challenge.
    fun verify(result: Map<*, *>, challenge: String): Pair<Boolean, String> {
        val leaf = CertificateFactory.getInstance("X.509").generateCertificate(Base64.getDecoder()
            .decode((result["certificate_chain"] as List<*>)[0] as String).inputStream()) as X509Certificate
        val signature = Signature.getInstance("SHA256withECDSA").apply { initVerify(leaf.publicKey) }
        signature.update("ElteTra session v1\n$challenge".toByteArray())
        val description = ASN1Sequence.getInstance(ASN1OctetString.getInstance(leaf.getExtensionValue("1.3.6.1.4.1.11129.2.1.17")).octets)
        return signature.verify(Base64.getDecoder().decode(result["signature"] as String)) to
            String(ASN1OctetString.getInstance(description.getObjectAt(4)).octets)
    }

    companion object {
        const val challenge = "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08"
        fun setting(name: String, default: String): String = System.getProperty("brp.$name") ?: default

        // The JVM trusts the server stand-in's certificate.
        private val trusted by lazy {
            val store = File.createTempFile("brp", ".p12")
            KeyStore.getInstance("PKCS12").apply {
                load(null)
                setCertificateEntry("server", ApiServer.start(File(setting("data", "example/data"))))
            }.store(store.outputStream(), "brp".toCharArray())
            System.setProperty("javax.net.ssl.trustStore", store.path)
            System.setProperty("javax.net.ssl.trustStorePassword", "brp")
        }
    }
}
