/*
 * Shows a subscription paywall. onCreate draws the background, logo and privacy link, then fetches
 * Firebase Remote Config to choose which subscription id to offer. setupMonthPriceInfo runs after
 * that fetch on either outcome. It wires the buttons, places the start button near the bottom of
 * the screen and loads RevenueCat offerings to fill in the price text. The package it finds is
 * kept in mainProduct, which the start button uses to buy. A purchase with an active "premium"
 * entitlement is logged to Firebase Analytics and AppMetrica, stores a flag and opens
 * ActivityConnectedSuccess.
 */
package omg.vpn.free.proxy.view.activity

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Point
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.Purchase
import com.bumptech.glide.Glide
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.purchasePackageWith
import com.yandex.metrica.Revenue
import com.yandex.metrica.YandexMetrica
import java.util.Currency
import kotlinx.android.synthetic.main.activity_main.*
import omg.vpn.free.proxy.R
import omg.vpn.free.proxy.util.sharedpr.SharedSettings
import omg.vpn.free.proxy.view.views.StatusBar

class ActivityMain : AppCompatActivity() {

    /**
     * Stays null until the offerings request finds a package for the chosen id, and the start
     * button ignores taps while it is null.
     */
    private var mainProduct: Package? = null
    private lateinit var googleAnalytics: FirebaseAnalytics

    companion object {
        fun newIntent(context: Context) = Intent(context, ActivityMain::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        StatusBar.setStatusBarBackground(this)
        googleAnalytics = FirebaseAnalytics.getInstance(this)

        // Kept hidden until a matching package is loaded, so the user cannot tap it before a
        // product exists.
        buttonStart.visibility = View.INVISIBLE

        Glide.with(this)
            .load(R.drawable.bg)
            .into(imageBg)

        Glide.with(this)
            .load(R.drawable.prerole_premium_logo)
            .fitCenter()
            .into(image)

        privacyPolicyLink.text = Html.fromHtml(getString(R.string.privacy_policy_link))
        privacyPolicyLink.setLinkTextColor(resources.getColor(android.R.color.black))
        privacyPolicyLink.movementMethod = LinkMovementMethod.getInstance()

        // Button listeners and the price text are only set after this fetch completes, not during
        // onCreate.
        checkFirebaseConfigData()
    }

    override fun onBackPressed() {
        // Finishes 700 ms after the press instead of at once, and each press posts another delayed
        // finish.
        Handler().postDelayed({
            finish()
        }, 700)
    }

    fun setupMonthPriceInfo(whiteSubscription: String? = null) {
        // A null or blank id from Remote Config falls back to "1_week_".
        val subscriptionId = if (!whiteSubscription.isNullOrBlank()) whiteSubscription else "1_week_"
        var periodText: String = getString(R.string.weekly)

        // Any id besides these two keeps the plain weekly label, which has no "/ " prefix.
        when (subscriptionId) {
            "month_trial" -> {
                periodText = "/ " + getString(R.string.month)
            }
            "1_year_" -> {
                periodText = "/ " + getString(R.string.premium_one_year_label)
            }
        }

        buttonLater.setOnClickListener {
            startActivity(Intent(this, ActivityConnectedSuccess::class.java))
            finish()
        }

        buttonLater.setPaintFlags(buttonLater.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)

        // Runs after layout so buttonStart.height is measured. The top margin is screen height
        // minus status bar minus button height minus 40dp. For example, 1920 − 63 − 150 − 105
        // (40dp at density 2.625) gives 1602 px.
        button_start_layout.post {
            val display = windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            val height = size.y
            val p = button_start_layout.layoutParams as ViewGroup.MarginLayoutParams
            p.setMargins(0, height - (getStatusBarHeight()) - buttonStart.height - dpToPx(this, 40f), 0, 0)
            button_start_layout.layoutParams = p
            button_start_layout.visibility = View.VISIBLE
        }

        // Runs asynchronously. If no package matches subscriptionId, the start button and trial
        // text stay hidden and no error is shown.
        Purchases.sharedInstance.getOfferingsWith(
                onError = {
                    Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
                },
                onSuccess = { offerings ->
                    val p = ActivitySubscribing.getProductPackage(subscriptionId, offerings)
                    if (p != null) {
                        mainProduct = p
                        buttonStart.visibility = View.VISIBLE
                        trialText.visibility = View.VISIBLE
                        val price = getPriceString(p.product.priceAmountMicros, p.product.priceCurrencyCode)
                        trialText.text = "${getString(R.string.then)} $price $periodText (${getString(R.string.if_not_canceled)})"
                    }
                }
            )

        // Can be set before the offerings arrive, so an early tap does nothing until mainProduct
        // is filled.
        buttonStart.setOnClickListener {
            val product = mainProduct
            if (product != null) {
                makePurchase(product)
            }
        }
    }

    private fun getStatusBarHeight(): Int {
        var result = 0
        // Reads the platform dimension by name and returns 0 when it cannot be found.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    private fun dpToPx(context: Context, dp: Float): Int {
        val displayMetrics = context.resources.displayMetrics
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                displayMetrics
        ).toInt()
    }

    private fun checkFirebaseConfigData() {
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .build()
        // Applies default settings; no fetch interval or defaults are configured here.
        mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)

        mFirebaseRemoteConfig.fetchAndActivate()
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    val white_paywall_subscription_id = mFirebaseRemoteConfig.getString(
                        "white_paywall_subscription_id"
                    )
                    setupMonthPriceInfo(white_paywall_subscription_id)
                }
            }
            .addOnFailureListener() { e ->
                setupMonthPriceInfo()
                FirebaseCrashlytics.getInstance().recordException(e)
            }
    }

    /**
     * Shows an error toast only when the user did not cancel the purchase flow.
     */
    private fun makePurchase(product: Package) {
        Purchases.sharedInstance.purchasePackageWith(this,
            product,
            onError = { error, userCancelled ->
                if (!userCancelled) {
                    Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
                }
            },
            onSuccess = { purchase, purchaserInfo ->
                val hasPremiumPermission = purchaserInfo.entitlements["premium"]
                if (hasPremiumPermission != null && hasPremiumPermission.isActive) {
                    // Reached only when the "premium" entitlement is active. Otherwise the
                    // purchase succeeds with no navigation or logging.
                    handlePurchase(purchase)
                }
            })
    }

    private fun handlePurchase(purchase: Purchase?) {
        val bundle = Bundle()
        // Stores the purchase's string form, which is "null" when purchase is null.
        bundle.putString("fb_content", "$purchase")
        val product = mainProduct?.product
        // An empty currency code is used when no product was loaded.
        val currency = product?.priceCurrencyCode ?: ""
        val amount = product?.priceAmountMicros?.div(1000000)

        val params = Bundle()
        params.putString("item_id", purchase?.orderId)
        params.putString("purchaseToken", purchase?.purchaseToken)
        params.putString("originalJson", purchase?.originalJson)
        params.putString("sku", purchase?.sku)
        params.putString("CURRENCY", currency)
        params.putString("CONTENT_TYPE", product?.sku ?: "")
        params.putString("purchaseTime", purchase?.purchaseTime.toString())
        googleAnalytics.logEvent("BUY_SUBSCRIPTIONS", bundle)

        if (purchase != null) {
            // AppMetrica revenue is only sent for a non-null purchase, with a price of 0 when the
            // product is missing.
            sendAppMetricaData(purchase, currency, product?.priceAmountMicros ?: 0)
        }

        // Records that the user now has a subscription by clearing this flag, before leaving the
        // paywall.
        SharedSettings.setBoolean("IS_NO_VIP_PREFERECES_KEY", false)
        startActivity(Intent(this, ActivityConnectedSuccess::class.java))
        finish()
    }

    private fun sendAppMetricaData(purchase: Purchase, currency: String, priceMicros: Long) {
        val receipt = Revenue.Receipt.newBuilder().withData(purchase.originalJson)
            .withSignature(purchase.signature).build()
        // Reports the price in micros, attaching the purchase JSON and signature as the receipt.
        val revenue = Revenue.newBuilderWithMicros(priceMicros, Currency.getInstance(currency) ?: Currency.getInstance("RUB"))
            .withProductID(purchase.sku).withQuantity(1)
            .withReceipt(receipt).withPayload("{\"source\":\"Google Play\"}").build()
        YandexMetrica.reportRevenue(revenue)
    }

    private fun getPriceString(priceMicros: Long, priceCurrencyCode: String): String {
        // Dividing micros by 10000 gives hundredths, and any remainder is dropped.
        // movePointLeft(2) then places the decimal point. For example, 4990000 becomes 499, then
        // "4.99", giving "4.99 USD".
        val numberToShow = (priceMicros / 10000).toBigDecimal().movePointLeft(2).toString()
        return "$numberToShow $priceCurrencyCode"
    }

}
