/*
 * Stand-in for Firebase Remote Config, a remote service that needs a project configuration this
 * app doesn't hold. Only the members this app calls. It answers the values set through
 * setDefaultsAsync ("" and false for the others), and a fetch fails with the message set through
 * setFetchFailureForTesting, as an offline device's does.
 */
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException

class FirebaseRemoteConfigSettings private constructor() {
    class Builder {
        fun build() = FirebaseRemoteConfigSettings()
    }
}

class FirebaseRemoteConfig private constructor() {

    private val values = HashMap<String, String>()
    private var fetchFailure: String? = null

    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        defaults.forEach { (key, value) -> values[key] = value.toString() }
        return Tasks.forResult(null)
    }

    fun setFetchFailureForTesting(message: String?) {
        fetchFailure = message
    }

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

    fun fetchAndActivate(): Task<Boolean> =
        fetchFailure?.let { Tasks.forException<Boolean>(Exception("Fetch failed", IOException(it))) }
            ?: Tasks.forResult(true)

    fun getString(key: String) = values[key] ?: ""

    /**
     * Only "true", in any case, reads true here; the library also takes 1, t, yes, y and on.
     */
    fun getBoolean(key: String) = values[key]?.toBoolean() ?: false

    companion object {
        private val shared by lazy { FirebaseRemoteConfig() }

        @JvmStatic
        fun getInstance() = shared
    }
}
