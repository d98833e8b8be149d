/*
 * Holds the process-wide application object. On creation it publishes itself for static lookup,
 * starts loading the open interstitial and registers AppOpenManager on the process lifecycle. The
 * ad listener is the only writer of the two flags. AppOpenManager reads isSplashAdShowing and
 * openInterstitialAd when it decides whether to show the ad on a return from the background.
 */
package omg.vpn.free.proxy

import android.app.Application
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import omg.vpn.free.proxy.util.AppOpenManager

class MyVPNApp : Application() {

    /**
     * True once the open interstitial has been closed at least once.
     */
    var isOpenInterstitialAdClosed = false

    /**
     * True while the open interstitial is on screen.
     */
    var isSplashAdShowing = false

    var openInterstitialAd: InterstitialAd? = null

    private lateinit var appOpenManager: AppOpenManager

    override fun onCreate() {
        super.onCreate()
        // Set first so that getInstance() and applicationContext() work for everything run from
        // here on. applicationContext() throws while instance is still null.
        instance = this

        openInterstitialAd = InterstitialAd(this).apply {
            adUnitId = getString(R.string.ads_id_inter_open)
            adListener = object : AdListener() {
                override fun onAdOpened() {
                    isSplashAdShowing = true
                }

                // The ad is reloaded after each close so the next showing finds a loaded ad.
                override fun onAdClosed() {
                    isSplashAdShowing = false
                    isOpenInterstitialAdClosed = true
                    loadAd(AdRequest.Builder().build())
                }
            }
            // The first load starts at creation, so the ad may already be loaded when the app
            // first returns from the background.
            loadAd(AdRequest.Builder().build())
        }

        appOpenManager = AppOpenManager(this)
        ProcessLifecycleOwner.get().lifecycle.addObserver(appOpenManager)
    }

    /**
     * True while no activity of the app is started, that is while the app is in the background.
     */
    fun appWasStopped() = appOpenManager.isInBackground

    companion object {
        private var instance: MyVPNApp? = null

        fun getInstance(): MyVPNApp? = instance

        fun applicationContext(): Context = instance!!.applicationContext
    }
}
