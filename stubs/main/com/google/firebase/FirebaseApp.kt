// Stand-in for Firebase's FirebaseApp: the list of initialised apps.
package com.google.firebase

import android.content.Context

class FirebaseApp private constructor() {
    companion object {
        private val apps = mutableListOf<FirebaseApp>()

        @JvmStatic fun getApps(c: Context): List<FirebaseApp> = apps.toList()

        @JvmStatic fun initializeApp(c: Context) = apps.firstOrNull() ?: FirebaseApp().also { apps += it }
    }
}
