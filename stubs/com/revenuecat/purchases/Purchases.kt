/*
 * Stand-in for RevenueCat's Purchases SDK, a billing service that can't be reached here. Only the
 * members this app calls. The store's catalogue below is its data. It answers unpaid: a purchase
 * fails and makes no entitlement active, and a restore finds none. Only a test's own call to
 * setEntitlementForTesting gives the user an active, held or lapsed entitlement. Answers arrive on
 * the main thread, after the call returns, as the SDK's do.
 */
package com.revenuecat.purchases

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import java.util.Date
import java.util.UUID
import org.json.JSONObject

class PurchasesError(val message: String)

class EntitlementInfo(
    val identifier: String,
    val isActive: Boolean,
    val willRenew: Boolean,
    val billingIssueDetectedAt: Date?
)

class EntitlementInfos(val all: Map<String, EntitlementInfo>) {
    operator fun get(identifier: String) = all[identifier]
}

class PurchaserInfo(val entitlements: EntitlementInfos)

class Package(val identifier: String, val product: SkuDetails)

class Offering(val identifier: String, val availablePackages: List<Package>)

class Offerings(val all: Map<String, Offering>) {
    operator fun get(identifier: String) = all[identifier]
}

class Purchases private constructor() {

    private val catalogue = listOf(
        SkuDetails("1_week_", 4_990_000, "USD"),
        SkuDetails("month_trial", 9_990_000, "USD"),
        SkuDetails("1_year_", 49_990_000, "USD")
    )

    private val entitlements = HashMap<String, EntitlementInfo>()

    private val mainThread = Handler(Looper.getMainLooper())

    fun setEntitlementForTesting(entitlement: EntitlementInfo?) {
        entitlements.clear()
        entitlement?.let { entitlements[it.identifier] = it }
    }

    internal fun offerings() = Offerings(
        mapOf("premium" to Offering("premium", catalogue.map { Package(it.sku, it) }))
    )

    internal fun purchaserInfo() = PurchaserInfo(EntitlementInfos(HashMap(entitlements)))

    internal fun answer(block: () -> Unit) {
        mainThread.post(block)
    }

    companion object {
        @JvmStatic
        val sharedInstance: Purchases by lazy { Purchases() }
    }
}

/**
 * onError is never called by these answers, unlike the SDK, which reports network and store errors
 * through it.
 */
fun Purchases.getOfferingsWith(
    onError: (PurchasesError) -> Unit = {},
    onSuccess: (Offerings) -> Unit
) = answer { onSuccess(offerings()) }

fun Purchases.getPurchaserInfoWith(
    onError: (PurchasesError) -> Unit = {},
    onSuccess: (PurchaserInfo) -> Unit
) = answer { onSuccess(purchaserInfo()) }

fun Purchases.restorePurchasesWith(
    onError: (PurchasesError) -> Unit = {},
    onSuccess: (PurchaserInfo) -> Unit
) = answer { onSuccess(purchaserInfo()) }

/**
 * Succeeds only where the user already holds an active "premium" entitlement; otherwise no
 * payment is made and the error says so.
 */
fun Purchases.purchasePackageWith(
    activity: Activity,
    packageToPurchase: Package,
    onError: (error: PurchasesError, userCancelled: Boolean) -> Unit = { _, _ -> },
    onSuccess: (purchase: Purchase, purchaserInfo: PurchaserInfo) -> Unit
) = answer {
    val info = purchaserInfo()
    if (info.entitlements["premium"]?.isActive == true) {
        val sku = packageToPurchase.product.sku
        val token = UUID.randomUUID().toString()
        val time = System.currentTimeMillis()
        val json = JSONObject().put("productId", sku).put("purchaseToken", token)
            .put("purchaseTime", time).toString()
        // The signature is empty and the order ID is made up here, unlike a Play purchase, whose
        // JSON the store signs.
        onSuccess(Purchase(sku, "GPA.$token", token, json, "", time), info)
    } else {
        onError(PurchasesError("The purchase was not paid: billing is not available"), false)
    }
}
