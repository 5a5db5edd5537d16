// Stand-in for Expo modules core, the host runtime: the host calls a function by name.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context

class AppContext {
    var reactContext: Context? = null
    var currentActivity: Activity? = null
}

abstract class Module {
    val appContext = AppContext()
    abstract fun definition(): ModuleDefinitionBuilder

    // Extensions, so that a lambda without parameters takes the member.
    inline fun <reified R, reified P0 : Any> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0) -> R) {
        functions[name] = { body(convert(it[0], P0::class.javaObjectType) as P0) }
    }
    inline fun <reified R, reified P0 : Any, reified P1 : Any> ModuleDefinitionBuilder.AsyncFunction(name: String, crossinline body: (P0, P1) -> R) {
        functions[name] = { body(convert(it[0], P0::class.javaObjectType) as P0, convert(it[1], P1::class.javaObjectType) as P1) }
    }
}

fun ModuleDefinition(body: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(body)

class ModuleDefinitionBuilder {
    var name = ""
    val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

    fun Name(name: String) { this.name = name }

    inline fun <reified R> AsyncFunction(name: String, crossinline body: () -> R) { functions[name] = { body() } }

    fun call(function: String, vararg args: Any?) = functions.getValue(function)(args.toList())

    // JavaScript numbers arrive as Double.
    fun convert(value: Any?, type: Class<*>) = if (value is Number && type == Int::class.javaObjectType) value.toInt() else type.cast(value)
}
