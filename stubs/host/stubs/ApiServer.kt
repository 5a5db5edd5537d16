// Stand-in for the API and release server: HTTPS on 127.0.0.1:443 serving from a data folder.
// POST /wp-json/eltetra/v2/notifications answers the items of notifications.json whose id is above
// the body's "after"; GET /wp-json/eltetra-release/v1/download/<version> answers <version>.apk.
package stubs

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.security.cert.X509Certificate

object ApiServer {
    // Returns the server's certificate, for the host to trust.
    fun start(data: File): X509Certificate {
        val held = HeldCertificate.Builder().addSubjectAlternativeName("origin-one.example")
            .addSubjectAlternativeName("origin-two.example").addSubjectAlternativeName("origin-three.example").build()
        MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory())
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = answer(data, request)
            }
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
        return held.certificate
    }

    private fun answer(data: File, request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        val apk = File(data, path.removePrefix("/wp-json/eltetra-release/v1/download/") + ".apk")
        return when {
            request.method == "POST" && path == "/wp-json/eltetra/v2/notifications" -> {
                val after = JSONObject(request.body!!.utf8()).getInt("after")
                val items = JSONArray(File(data, "notifications.json").readText())
                val answer = JSONArray()
                for (i in 0 until items.length()) if (items.getJSONObject(i).getInt("id") > after) answer.put(items.get(i))
                MockResponse.Builder().body(answer.toString()).build()
            }
            request.method == "GET" && path.startsWith("/wp-json/eltetra-release/v1/download/") && apk.isFile ->
                MockResponse.Builder().body(Buffer().write(apk.readBytes())).build()
            else -> MockResponse.Builder().code(404).build()
        }
    }
}
