/*
 * Stand-in for Firebase Dynamic Links, a remote service that needs a project configuration this
 * app doesn't hold. Only the members this app calls: the link is the one the launch intent
 * carries, or none.
 */
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class PendingDynamicLinkData(val link: Uri?)

class FirebaseDynamicLinks private constructor() {

    /**
     * Any data URI counts here; the library only resolves dynamic-link URLs.
     */
    fun getDynamicLink(intent: Intent?): Task<PendingDynamicLinkData> =
        Tasks.forResult(intent?.data?.let { PendingDynamicLinkData(it) })

    companion object {
        private val shared by lazy { FirebaseDynamicLinks() }

        @JvmStatic
        fun getInstance() = shared
    }
}
