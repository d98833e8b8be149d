/*
 * Stand-in for Firebase Analytics, an analytics service that can't be reached here. Only the
 * members this app calls; it keeps the events it was given.
 */
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle

class FirebaseAnalytics private constructor() {

    val loggedEvents = ArrayList<Pair<String, Bundle>>()

    fun logEvent(name: String, params: Bundle?) {
        // Keeps any name; the library drops events with invalid names.
        loggedEvents.add(name to (params ?: Bundle()))
    }

    object Param {
        const val ITEM_ID = "item_id"
    }

    companion object {
        private val shared by lazy { FirebaseAnalytics() }

        @JvmStatic
        fun getInstance(context: Context) = shared
    }
}
