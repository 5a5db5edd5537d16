// Stand-in for Firebase Remote Config's settings; the stand-in fetches at once, so they are kept only.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings(val minimumFetchInterval: Long, val fetchTimeout: Long) {
    class Builder {
        private var interval = 43200L
        private var timeout = 60L
        fun setMinimumFetchIntervalInSeconds(seconds: Long) = apply { interval = seconds }
        fun setFetchTimeoutInSeconds(seconds: Long) = apply { timeout = seconds }
        fun build() = FirebaseRemoteConfigSettings(interval, timeout)
    }
}
