// Stand-in for Firebase Remote Config's settings; the stand-in fetches at once, so none is kept.
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigSettings {
    class Builder {
        fun setMinimumFetchIntervalInSeconds(seconds: Long) = this
        fun setFetchTimeoutInSeconds(seconds: Long) = this
        fun build() = FirebaseRemoteConfigSettings()
    }
}
