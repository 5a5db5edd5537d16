/*
 * Routes API and release calls across a fixed set of allowlisted HTTPS origins, ordered by stored
 * preferences. refresh asynchronously copies Remote Config values into private SharedPreferences.
 * origins reads those preferences to build the candidate list. request walks that list through the
 * shared client, whose DNS tries DoH resolvers before the system resolver, and records the origin
 * that last answered with JSON so later calls start there.
 */
package com.eltetra.attestation

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.dnsoverhttps.DnsOverHttps
import okhttp3.Dns
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.TimeUnit

// API and release requests go only to allowlisted HTTPS origins. Host names are
// resolved over DoH first, with the system resolver as fallback. Firebase Remote
// Config may only reorder or narrow the stored route preferences.
object Routes {
    const val primary = "https://origin-one.example"
    const val api = "/wp-json/eltetra/v2"
    const val release = "/wp-json/eltetra-release/v1"
    /**
     * Exact scheme-and-host strings with no trailing slash; stored and remote URLs are matched
     * against these by plain string equality.
     */
    private val allowed = setOf(primary, "https://origin-two.example", "https://origin-three.example")

    // Client used by the DoH resolvers themselves; their hosts are bootstrapped from fixed IPs
    // or brp.doh.bootstrap.
    private val bootstrap = OkHttpClient.Builder()
        .callTimeout(2500, TimeUnit.MILLISECONDS)
        .followRedirects(false)
        .retryOnConnectionFailure(false)
        .build()
    /**
     * Built on first use; lookups try the resolvers in this order.
     */
    private val encrypted by lazy {
        listOf(
            resolver("https://cloudflare-dns.com/dns-query", "1.1.1.1"),
            resolver("https://dns.google/dns-query", "8.8.8.8")
        )
    }
    // Uses the first DoH answer that has no local or private addresses, else the system resolver.
    private val dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            for (resolver in encrypted) try {
                // An answer made only of filtered addresses counts as empty, so the next resolver
                // and then the system resolver are tried.
                val answers = resolver.lookup(hostname).filter {
                    !it.isAnyLocalAddress && !it.isLoopbackAddress &&
                    !it.isSiteLocalAddress && !it.isLinkLocalAddress
                }
                if (answers.isNotEmpty()) return answers
            } catch (_: IOException) {}
            return Dns.SYSTEM.lookup(hostname)
        }
    }
    /**
     * Redirects are not followed, so a 3xx reply reaches request as an ordinary response.
     */
    val http by lazy {
        OkHttpClient.Builder()
            .dns(dns)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .callTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    private fun prefs(c: Context) = c.getSharedPreferences("brp_routes", Context.MODE_PRIVATE)

    /**
     * Returns false only when no Firebase app is initialised; otherwise it returns true at once,
     * and preferences change later from the success listener, only if every step of the task chain
     * succeeds.
     */
    fun refresh(c: Context): Boolean {
        if (FirebaseApp.getApps(c).isEmpty()) return false
        val remote = FirebaseRemoteConfig.getInstance()
        val prefs = prefs(c)
        remote.setConfigSettingsAsync(FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .setFetchTimeoutInSeconds(10)
            .build())
            .continueWithTask {
                remote.setDefaultsAsync(mapOf(
                    "api_base_urls" to JSONArray(listOf(primary)).toString(),
                    "release_check_url" to "$primary$release/latest"
                ))
            }
            .continueWithTask { remote.fetchAndActivate() }
            .addOnSuccessListener {
                val edit = prefs.edit()
                runCatching {
                    val urls = JSONArray(remote.getString("api_base_urls"))
                    val valid = (0 until urls.length()).map { urls.getString(it).trimEnd('/') }.distinct()
                    if (valid.isNotEmpty() && valid.all { it in allowed }) edit.putString("urls", valid.joinToString(","))
                }
                val check = remote.getString("release_check_url")
                // Only the bare origin is kept, and only when the URL is exactly an allowlisted
                // origin plus the release path and /latest or /apps.
                allowed.firstOrNull { check == "$it$release/latest" || check == "$it$release/apps" }
                    ?.let { edit.putString("release", it) }
                edit.apply()
            }
        return true
    }

    fun prefer(c: Context, url: String) = prefs(c).edit().putString("urls", url).apply()

    fun origins(c: Context, updates: Boolean): List<String> {
        val prefs = prefs(c)
        val list = mutableListOf<String>()
        if (updates) list += prefs.getString("release", primary)!!
        list += prefs.getString("urls", primary)!!.split(",")
        if (list.isEmpty()) list += primary
        val last = prefs.getString(if (updates) "last_release" else "last_api", "")
        // The origin that last answered with JSON is tried first.
        return list.filter { it in allowed }.distinct().sortedBy { it != last }
    }

    private fun resolver(url: String, ip: String) = DnsOverHttps.Builder()
        .client(bootstrap)
        .url(url.toHttpUrl())
        .bootstrapDnsHosts(InetAddress.getByName(System.getProperty("brp.doh.bootstrap", ip)))
        .build()

    @Throws(IOException::class, JSONException::class)
    fun request(c: Context, path: String, body: String, headers: String): Map<String, Any> {
        val updates = path.startsWith("$release/")
        // Paths must sit under one of the two prefixes and contain no .. or backslash; a failure
        // throws IllegalArgumentException before any network call.
        require((updates || path.startsWith("$api/")) && !path.contains("..") && '\\' !in path)
        val headerJson = JSONObject(headers)
        val payload = if (body.isEmpty()) null else body.toRequestBody("application/json".toMediaType())
        if (path == "$api/checkout") require(headerJson.optString("Idempotency-Key").isNotBlank())
        var lastError: IOException? = null
        for (origin in origins(c, updates)) {
            val builder = Request.Builder().url(origin + path).header("Cache-Control", "no-cache")
            for (name in headerJson.keys()) builder.header(name, headerJson.getString(name))
            if (payload != null) builder.post(payload)
            // Reset per origin; the listener sets it when the body starts being written, which
            // never happens without a payload, so such requests always move to the next origin
            // after an IOException.
            var requestBodyStarted = false
            runCatching {
                // newBuilder keeps the shared client's settings while giving each attempt its own
                // listener.
                val clientForOrigin = http.newBuilder().eventListener(object : EventListener() {
                    override fun requestBodyStart(call: Call) { requestBodyStarted = true }
                }).build()
                clientForOrigin.newCall(builder.build()).execute().use {
                    val text = it.body.string()
                    val trimmed = text.trimStart()
                    if (it.isSuccessful && (trimmed.startsWith("{") || trimmed.startsWith("["))) {
                        prefs(c).edit().putString(if (updates) "last_release" else "last_api", origin).apply()
                    }
                    // Any HTTP response, error statuses included, ends the loop; only a
                    // successful, JSON-looking body updates the preferred origin.
                    return mapOf("status" to it.code, "data" to text)
                }
            }.onFailure {
                // Non-IO exceptions propagate at once and stop the loop.
                if (it !is IOException) throw it
                // Once the body was sent, only these endpoints may be retried on another origin.
                val ambiguous = setOf("$api/checkout", "$api/notifications", "$api/push-token",
                    "$api/quote", "$release/activity").contains(path)
                lastError = it
                if (requestBodyStarted && !ambiguous) throw it
            }
        }
        // Reached when every origin failed with IOException or the list was empty.
        throw lastError ?: IOException("No API origin")
    }
}
