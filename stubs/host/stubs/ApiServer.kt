// Stand-in for the API and release server: HTTPS on 127.0.0.1:443 serving from a data folder.
package stubs

import mockwebserver3.*
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress

object ApiServer {
    // Returns the server's certificate, for the host to trust.
    fun start(data: File) = HeldCertificate.Builder().addSubjectAlternativeName("*.example").build().also {
        MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(it).build().sslSocketFactory())
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = answer(data, request)
            }
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }.certificate

    private fun answer(data: File, request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        val version = path.removePrefix("/wp-json/eltetra-release/v1/download/")
        val apk = File(data, "$version.apk")
        if (request.method == "POST" && path == "/wp-json/eltetra/v2/notifications") {
            val after = JSONObject(request.body!!.utf8()).getInt("after")
            val items = JSONArray(File(data, "notifications.json").readText())
            val answer = JSONArray()
            for (i in 0 until items.length()) if (items.getJSONObject(i).getInt("id") > after) answer.put(items[i])
            return MockResponse.Builder().body(answer.toString()).build()
        }
        if (request.method == "GET" && version != path && apk.isFile) return MockResponse.Builder().body(Buffer().write(apk.readBytes())).build()
        return MockResponse.Builder().code(404).build()
    }
}
