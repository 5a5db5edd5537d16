// The start: the host's part under Robolectric calls each module function by name and prints its result.
package com.eltetra.attestation

import android.app.*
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
        fun call(function: String, vararg args: Any?) = host.call(function, *args).also { show(function, it) }
        call("configureNotificationsAsync", setting("base", "https://origin-one.example/"))
        call("notificationPermissionAsync", false)
        call("notificationPermissionAsync", true)
        show("asked for", shadowOf(host.activity).lastRequestedPermission?.requestedPermissions?.toList())
        host.grantNotifications()
        call("notificationPermissionAsync", true)
        repeat(2) {
            call("checkNotificationsAsync")
            show("titles", shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications
                .map { it.extras.getString(Notification.EXTRA_TITLE) })
        }
        val id = call("startUpdateAsync", setting("version", "1.2.0"), setting("size", "14").toDouble()) as String
        call("updateStateAsync")
        call("installUpdateAsync")
        host.playDownload(id.toLong())
        call("updateStateAsync")
        call("installUpdateAsync")
        shadowOf(host.app).nextStartedActivity?.let { show("started", "${it.data} ${it.type}") }
        val challenge = setting("challenge", Host.challenge)
        val result = host.call("attestAsync", challenge) as Map<*, *>
        show("attestAsync provider, chain, verifies, challenge",
            listOf(result["provider"], (result["certificate_chain"] as List<*>).size) + host.verify(result, challenge).toList())
        show("attestAsync(malformed)", runCatching { host.call("attestAsync", "xyz") }.exceptionOrNull())
    }
}
