/*
 * Stand-in for the Facebook SDK's AppLinkData, whose deferred links come from a remote service
 * that can't be reached here. Only the members this app calls: there is no deferred link unless a
 * test sets one through deferredTargetUriForTesting.
 */
package com.facebook.applinks

import android.content.Context
import android.net.Uri

class AppLinkData private constructor(val targetUri: Uri?) {

    fun interface CompletionHandler {
        fun onDeferredAppLinkDataFetched(appLinkData: AppLinkData?)
    }

    companion object {
        @JvmStatic
        var deferredTargetUriForTesting: Uri? = null

        @JvmStatic
        fun fetchDeferredAppLinkData(context: Context, completionHandler: CompletionHandler) {
            // Answers synchronously here; the SDK answers later on a background thread.
            completionHandler.onDeferredAppLinkDataFetched(deferredTargetUriForTesting?.let { AppLinkData(it) })
        }
    }
}
