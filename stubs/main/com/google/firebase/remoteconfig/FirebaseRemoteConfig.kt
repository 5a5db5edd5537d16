// Stand-in for Firebase Remote Config: fetchAndActivate reads the template, a JSON object of
// strings in the file that brp.remoteconfig.template names.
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
