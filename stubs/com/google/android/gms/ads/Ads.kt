/*
 * Stand-in for the Google Mobile Ads SDK 19 API, an ad service that can't be reached here. Only
 * the members this app calls. A load reports loaded through the listener on the main thread; a
 * show reports opened, logs what it shows under the tag "Ads", and reports closed on the main
 * thread, as when the user closes the ad.
 */
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.widget.FrameLayout

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, onInitializationComplete: () -> Unit) {
        Handler(Looper.getMainLooper()).post(onInitializationComplete)
    }
}

open class AdListener {
    open fun onAdLoaded() {}

    open fun onAdFailedToLoad(errorCode: Int) {}

    open fun onAdOpened() {}

    open fun onAdClosed() {}

    open fun onAdLeftApplication() {}

    open fun onAdClicked() {}
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class InterstitialAd(context: Context) {
    var adUnitId: String = ""
    var adListener: AdListener = AdListener()
    var isLoaded = false
        private set

    private val mainThread = Handler(Looper.getMainLooper())

    fun loadAd(request: AdRequest) {
        mainThread.post {
            isLoaded = true
            adListener.onAdLoaded()
        }
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        Log.i("Ads", "InterstitialAd shown: $adUnitId")
        adListener.onAdOpened()
        mainThread.post { adListener.onAdClosed() }
    }
}

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    fun loadAd(request: AdRequest) {
        // Only logs; nothing is shown and no listener is told, unlike the SDK, which loads an ad
        // into the view.
        Log.i("Ads", "AdView banner loaded")
    }
}
