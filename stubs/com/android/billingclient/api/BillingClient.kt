/*
 * Stand-in for Google Play Billing 3 (com.android.billingclient:billing), whose service is the
 * Play store app and is not served here. Only the members this app calls. The connection comes up
 * at once; purchases go through the Purchases stand-in, which answers unpaid.
 */
package com.android.billingclient.api

import android.content.Context
import android.os.Handler
import android.os.Looper

class BillingResult(val responseCode: Int)

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

class Purchase(
    val sku: String,
    val orderId: String,
    val purchaseToken: String,
    val originalJson: String,
    val signature: String,
    val purchaseTime: Long
) {
    override fun toString() = "Purchase. Json: $originalJson"
}

class SkuDetails(val sku: String, val priceAmountMicros: Long, val priceCurrencyCode: String)

class BillingClient private constructor() {

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
    }

    /**
     * Purchases go through the Purchases stand-in, so no update ever reaches the listener.
     */
    class Builder internal constructor() {
        fun enablePendingPurchases() = this

        fun setListener(listener: PurchasesUpdatedListener) = this

        /**
         * Builds with no checks here; the library's build throws IllegalArgumentException when no
         * listener was set or pending purchases were not enabled.
         */
        fun build() = BillingClient()
    }

    /**
     * Reports the setup as finished on the main thread, as the store app does once bound.
     */
    fun startConnection(stateListener: BillingClientStateListener) {
        Handler(Looper.getMainLooper()).post {
            stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context) = Builder()
    }
}
