/*
 * Gives get and set access to the nullable closeConnectAdvest InterstitialAd of one
 * ActivityConnectedSuccess. It extends the Kotlin runtime's bound mutable property reference and
 * casts the stored receiver back to that activity on every access.
 */
package omg.vpn.free.proxy.view.activity

import com.google.android.gms.ads.InterstitialAd
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class CloseConnectAdvestReference(
    success: ActivityConnectedSuccess,
) : MutablePropertyReference0Impl(
    success,
    ActivityConnectedSuccess::class.java,
    "closeConnectAdvest",
    "getCloseConnectAdvest()Lcom/google/android/gms/ads/InterstitialAd;",
    0
) {
    override fun get(): Any? = (receiver as ActivityConnectedSuccess).closeConnectAdvest
    /**
     * The value is cast to a nullable InterstitialAd, so null is accepted but any other type
     * throws ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as ActivityConnectedSuccess).closeConnectAdvest = value as InterstitialAd?
    }
}
