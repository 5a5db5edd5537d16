/*
 * Exposes an Expo native module to JavaScript whose async functions fall into two groups.
 * Notification, permission and app-update calls pass the React context to AppServices and return
 * its results. The attestation call works on its own inside the Android keystore. Each call that
 * uses the React context asserts it is non-null and throws if it is missing.
 */
package com.eltetra.attestation

import android.Manifest
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID

class BRPlayAttestationModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("BRPlayAttestation")

        AsyncFunction("configureNotificationsAsync") { baseUrl: String ->
            AppServices.configure(appContext.reactContext!!, baseUrl)
        }
        AsyncFunction("checkNotificationsAsync") {
            AppServices.check(appContext.reactContext!!)
        }
        AsyncFunction("notificationPermissionAsync") { request: Boolean ->
            val context = appContext.reactContext!!
            // Runtime notification permission exists only from API 33, so older devices skip the
            // prompt, and the prompt is also skipped when permission is already granted.
            if (request && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !AppServices.allowed(context)) {
                // The permission prompt must be started on the UI thread; if no activity is
                // attached, nothing is requested.
                appContext.currentActivity?.runOnUiThread {
                    appContext.currentActivity?.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 5010)
                }
            }
            // This returns the state at call time and does not wait for the user's answer, so a
            // fresh request still reports false until it is checked again.
            AppServices.allowed(context)
        }
        AsyncFunction("startUpdateAsync") { version: String, size: Int ->
            AppServices.startDownload(appContext.reactContext!!, version, size).toString()
        }
        AsyncFunction("updateStateAsync") {
            AppServices.downloadState(appContext.reactContext!!)
        }
        AsyncFunction("installUpdateAsync") {
            AppServices.install(appContext.reactContext!!)
        }
        // Generates a one-off keystore key bound to the server challenge and returns its
        // attestation chain plus a signature over the challenge; the key is removed afterwards.
        AsyncFunction("attestAsync") { challenge: String ->
            require(Regex("^[a-f0-9]{64}$").matches(challenge)) { "Invalid server challenge" }
            // A random alias per call keeps concurrent attestations from overwriting each other's
            // keys.
            val alias = "eltetra-session-${UUID.randomUUID()}"
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply {
                load(null)
            }
            try {
                val pair = KeyPairGenerator.getInstance("EC", "AndroidKeyStore").apply {
                    initialize(
                        KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                            .setDigests(KeyProperties.DIGEST_SHA256)
                            .setAttestationChallenge(challenge.toByteArray(Charsets.UTF_8))
                            .setUserAuthenticationRequired(false)
                            .build()
                    )
                }.generateKeyPair()
                // The keystore returns null when no entry exists for the alias.
                val chain = keyStore.getCertificateChain(alias) ?: error("Attestation certificate unavailable")
                val signature = Signature.getInstance("SHA256withECDSA")
                signature.initSign(pair.private)
                // The signed message is the fixed prefix, a newline, then the challenge, which the
                // verifier must rebuild exactly.
                signature.update("ElteTra session v1\n$challenge".toByteArray(Charsets.UTF_8))
                mapOf(
                    "provider" to "android-keystore-v1",
                    "certificate_chain" to chain.map { certificate ->
                        Base64.encodeToString(certificate.encoded, Base64.NO_WRAP)
                    },
                    "signature" to Base64.encodeToString(signature.sign(), Base64.NO_WRAP),
                )
            } finally {
                // The existence check covers failures that occur before the key entry was created.
                if (keyStore.containsAlias(alias)) {
                    keyStore.deleteEntry(alias)
                }
            }
        }
    }
}
