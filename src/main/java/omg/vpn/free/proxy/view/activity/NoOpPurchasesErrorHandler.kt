/*
 * Function object that accepts a RevenueCat PurchasesError and discards it, for places that
 * require an error callback.
 */
package omg.vpn.free.proxy.view.activity

import com.revenuecat.purchases.PurchasesError

internal object NoOpPurchasesErrorHandler : (PurchasesError) -> Unit {
    override fun invoke(error: PurchasesError) {
    }

}
