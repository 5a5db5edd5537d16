// The start: the host's part under Robolectric, calling each of the module's functions by name and
// printing each result. Input comes from brp.* settings on the command line (see README).
package com.eltetra.attestation

import android.app.Notification
import android.app.NotificationManager
import com.eltetra.attestation.Host.Companion.setting
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val host = Host()
        fun show(label: String, value: Any?) = println("$label: $value")
        show("configureNotificationsAsync", host.call("configureNotificationsAsync", setting("base", "https://origin-one.example/")))
        show("notificationPermissionAsync(false)", host.call("notificationPermissionAsync", false))
        show("notificationPermissionAsync(true)", host.call("notificationPermissionAsync", true))
        show("permission requested", shadowOf(host.activity).lastRequestedPermission?.requestedPermissions?.toList())
        host.grantNotifications()
        show("notificationPermissionAsync(true) after the grant", host.call("notificationPermissionAsync", true))
        repeat(2) {
            show("checkNotificationsAsync", host.call("checkNotificationsAsync"))
            show("posted titles", shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications
                .map { it.extras.getString(Notification.EXTRA_TITLE) })
        }
        val id = host.call("startUpdateAsync", setting("version", "1.2.0"), setting("size", "14").toDouble()) as String
        show("startUpdateAsync", id)
        show("updateStateAsync", host.call("updateStateAsync"))
        show("installUpdateAsync", host.call("installUpdateAsync"))
        host.playDownload(id.toLong())
        show("updateStateAsync after the download service", host.call("updateStateAsync"))
        show("installUpdateAsync", host.call("installUpdateAsync"))
        val started = shadowOf(host.app).nextStartedActivity
        show("started intent", "${started?.data} ${started?.type}")
        val challenge = setting("challenge", "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08")
        val result = host.call("attestAsync", challenge) as Map<*, *>
        val (verifies, attested) = host.verify(result, challenge)
        show("attestAsync", "provider ${result["provider"]}, chain of ${(result["certificate_chain"] as List<*>).size}, " +
            "signature verifies $verifies, leaf challenge $attested")
        show("attestAsync(malformed)", runCatching { host.call("attestAsync", "xyz") }.exceptionOrNull())
    }
}
