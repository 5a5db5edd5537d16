// The module's jobs, called by name as the host calls them, and the rules they rest on.
package com.eltetra.attestation

import android.Manifest
import android.app.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.security.KeyStore

@RunWith(RobolectricTestRunner::class)
class ModuleTest {
    private val host = Host()
    private val one = "https://origin-one.example"
    private val two = "https://origin-two.example"

    @Test fun configureKeepsChannelAndOnlyAllowlistedRoutes() {
        assertEquals(true, host.call("configureNotificationsAsync", "https://origin-three.example/"))
        assertNotNull(host.app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("brp_notifications"))
        assertEquals(listOf(one, two), Routes.origins(host.app, false))
        System.setProperty("brp.remoteconfig.template", File.createTempFile("brp", ".json").apply {
            writeText("""{"api_base_urls":"[\"https://outside.example\"]"}""") }.path)
        host.call("configureNotificationsAsync", "https://origin-three.example/")
        assertEquals(listOf(one, "https://origin-three.example"), Routes.origins(host.app, true))
    }

    @Test fun permissionIsAskedOnlyWhenRequested() {
        assertEquals(false, host.call("notificationPermissionAsync", false))
        assertNull(shadowOf(host.activity).lastRequestedPermission)
        assertEquals(false, host.call("notificationPermissionAsync", true))
        val asked = shadowOf(host.activity).lastRequestedPermission!!
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS) to 5010, asked.requestedPermissions.toList() to asked.requestCode)
        host.grantNotifications()
        assertEquals(true, host.call("notificationPermissionAsync", true))
    }

    @Test fun checkPostsNewNotificationsOnceThroughTheOriginThatAnswers() {
        host.call("configureNotificationsAsync", one)
        assertEquals(0, host.call("checkNotificationsAsync"))
        host.grantNotifications()
        assertEquals(2, host.call("checkNotificationsAsync"))
        assertEquals(listOf("Welcome", "Update ready"), shadowOf(host.app.getSystemService(NotificationManager::class.java))
            .allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) })
        assertEquals(two, Routes.origins(host.app, false).first()) // origin-one refuses connections
        assertEquals(0, host.call("checkNotificationsAsync"))
    }

    @Test fun updateIsDownloadedFromTheReleaseOriginThenInstalled() {
        host.call("configureNotificationsAsync", one)
        assertEquals("none", (host.call("updateStateAsync") as Map<*, *>)["status"])
        assertThrows(IllegalArgumentException::class.java) { host.call("startUpdateAsync", "../1.2.0", 14.0) }
        val id = (host.call("startUpdateAsync", "1.2.0", 14.0) as String).toLong()
        val request = shadowOf(shadowOf(host.app.getSystemService(DownloadManager::class.java)).getRequest(id))
        assertEquals("$two/wp-json/eltetra-release/v1/download/1.2.0", request.uri.toString())
        assertEquals(mapOf("id" to id, "version" to "1.2.0", "status" to "pending", "downloaded" to 0L, "size" to 14, "ready" to false),
            host.call("updateStateAsync"))
        assertEquals(false, host.call("installUpdateAsync"))
        host.playDownload(id)
        assertEquals(true, host.call("installUpdateAsync"))
        val started = shadowOf(host.app).nextStartedActivity
        assertEquals("content://com.eltetra.attestation.fileprovider/updates/update-1.2.0.apk application/vnd.android.package-archive",
            "${started.data} ${started.type}")
        assertEquals("paths", host.app.resources.getXml(R.xml.brp_update_paths).apply { next(); next() }.name)
    }

    @Test fun attestationSignsTheChallengeAndLeavesNoKey() {
        val challenge = Host.challenge
        val result = host.call("attestAsync", challenge) as Map<*, *>
        assertEquals(listOf(2, true, challenge), listOf((result["certificate_chain"] as List<*>).size) + host.verify(result, challenge).toList())
        assertEquals(0, KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.size())
        assertThrows("Invalid server challenge", IllegalArgumentException::class.java) { host.call("attestAsync", challenge.uppercase()) }
    }

    @Test fun requestRefusesBadPathsAndCheckoutWithoutKey() {
        for (path in listOf("/wp-json/other/x", "${Routes.api}/../x", "${Routes.api}/checkout"))
            assertThrows(path, IllegalArgumentException::class.java) { Routes.request(host.app, path, "{}", "{}") }
    }
}
