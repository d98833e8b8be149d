/*
 * Stand-in for Firebase Crashlytics, a crash-report service that can't be reached here. Only the
 * members this app calls; it writes what it is given to the log under the tag "Crashlytics".
 */
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    fun log(message: String) {
        // The library keeps such messages for its next report.
        Log.i("Crashlytics", message)
    }

    fun recordException(throwable: Throwable) {
        Log.w("Crashlytics", "recorded", throwable)
    }

    companion object {
        private val shared by lazy { FirebaseCrashlytics() }

        @JvmStatic
        fun getInstance() = shared
    }
}
