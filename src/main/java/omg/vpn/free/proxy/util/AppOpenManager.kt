/*
 * Keeps one flag for whether the app is in the background. The process stop sets it and the
 * process start clears it. onStart reads the flag before clearing it, so a return can show the ad
 * but the first start cannot.
 */
package omg.vpn.free.proxy.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import omg.vpn.free.proxy.MyVPNApp
import omg.vpn.free.proxy.util.sharedpr.SharedSettings

/**
 * Follows the whole app's foreground state through the process lifecycle, whose events reach it
 * through AppOpenManager_LifecycleAdapter. When a non-VIP user brings the app back from the
 * background, the open interstitial is shown.
 */
class AppOpenManager(private val app: MyVPNApp) : LifecycleObserver {

    var isInBackground = false
        private set

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        val comesBack = isInBackground
        isInBackground = false
        val openAd = app.openInterstitialAd
        // Also skipped while the ad is still loading or already on screen.
        if (comesBack && SharedSettings.getBoolean(IS_NO_VIP_PREFERECES_KEY)
            && openAd != null && openAd.isLoaded && !app.isSplashAdShowing
        ) {
            openAd.show()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        isInBackground = true
    }
}
