// Stand-in for Firebase Remote Config. It plays the Remote Config server: fetchAndActivate reads
// the published template, a JSON object of string values in the file that the system property
// brp.remoteconfig.template names; a missing or unreadable template fails the task.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import org.json.JSONObject
import java.io.File

class FirebaseRemoteConfig private constructor() {
    private var defaults = mapOf<String, String>()
    private var active = mapOf<String, String>()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> = Task.done(null)

    fun setDefaultsAsync(values: Map<String, Any>): Task<Void?> {
        defaults = values.mapValues { it.value.toString() }
        return Task.done(null)
    }

    fun fetchAndActivate(): Task<Boolean> = try {
        val template = JSONObject(File(System.getProperty("brp.remoteconfig.template")!!).readText())
        active = template.keys().asSequence().associateWith { template.getString(it) }
        Task.done(true)
    } catch (e: Exception) {
        Task.failed(e)
    }

    fun getString(key: String) = active[key] ?: defaults[key] ?: ""

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic fun getInstance() = instance
    }
}
