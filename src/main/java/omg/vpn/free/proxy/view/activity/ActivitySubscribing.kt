/*
 * Shows a subscription screen whose plans come from RevenueCat offerings. onCreate shows a loading
 * state and calls getSku. When the offerings arrive, it picks the week, month and year packages
 * from the "premium" offering, fills the price views, wires the plan buttons and hides the loading
 * state. A plan tap starts a purchase, and an active "premium" entitlement then leads to
 * handlePurchase, which reports to Firebase and AppMetrica, writes a preference and finishes. The
 * three package fields are written only in the offerings callback, and every click listener reads
 * them at tap time.
 */
package omg.vpn.free.proxy.view.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.Purchase
import com.bumptech.glide.Glide
import com.google.firebase.analytics.FirebaseAnalytics
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.purchasePackageWith
import com.revenuecat.purchases.restorePurchasesWith
import com.yandex.metrica.Revenue
import com.yandex.metrica.YandexMetrica

import java.math.BigDecimal
import java.util.Currency

import kotlinx.android.synthetic.main.activity_billing.*

import omg.vpn.free.proxy.R
import omg.vpn.free.proxy.util.hide
import omg.vpn.free.proxy.util.show
import omg.vpn.free.proxy.util.sharedpr.SharedSettings
import omg.vpn.free.proxy.view.views.StatusBar

class ActivitySubscribing : AppCompatActivity() {
    private lateinit var googleAnalytics: FirebaseAnalytics
    /**
     * Stays null until offerings load, or when the "premium" offering has no package with the
     * matching sku.
     */
    private var weekProductDetails: Package? = null
    private var monthProductDetails: Package? = null
    private var yearProductDetails: Package? = null

    companion object {
        private const val LOG_TAG = "ActivitySubscribeTAG"
        const val WEEK_TAG = "1_week_"
        const val MONTH_TAG = "month_trial"
        const val YEAR_TAG = "1_year_"

        const val BUY_SUBSCRIPTIONS = "BUY_SUBSCRIPTIONS"

        fun newIntent(context: Context) = Intent(context, ActivitySubscribing::class.java)

        /**
         * Returns the first package in the "premium" offering whose product sku equals the tag
         * exactly; null when that offering is absent or nothing matches.
         */
        fun getProductPackage(tag: String, offerings: Offerings): Package? {
            return offerings["premium"]?.availablePackages?.firstOrNull { it.product.sku == tag }
        }
    }

    /**
     * Runs only from the offerings success callback, after the package fields are set; price texts
     * are filled only for packages that were found, while listeners are attached for all three
     * plans.
     */
    private fun initMainUI() {
        setupClickListenerYear()
        setupClickListenerWeek()
        setupClickListenerMonth()
        setupTrialInformation()
        initPolicy()
        marketPurchasesButton.setOnClickListener { openplaystoreLink() }
    }

    private fun initPolicy() {
        privacyPolicyLink.text = Html.fromHtml(getString(R.string.privacy_policy_link))
        privacyPolicyLink.setLinkTextColor(resources.getColor(android.R.color.black))
        privacyPolicyLink.movementMethod = LinkMovementMethod.getInstance()
    }


    /**
     * show is called before getSku, and hide only in its success callback; on an offerings error
     * the only visible effect is a toast.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billing)
        StatusBar.setStatusBarBackground(this)
        googleAnalytics = FirebaseAnalytics.getInstance(this)
        show(this)
        getSku()
        setButtonsClose()
        setupRestoreButton()
        Glide.with(this).load(R.drawable.bg).into(imageBg)
        Glide.with(this).load(R.drawable.con_anim_bg_disabled).into(bg2)
    }

    private fun openplaystoreLink() {
        try {
            val url = "https://play.google.com/store/account/subscriptions"
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(browserIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "Cant open the browser", Toast.LENGTH_SHORT).show()
            e.printStackTrace()
        }
    }

    /**
     * A cancelled purchase is silent and any other error shows its message; on success,
     * handlePurchase runs only if the "premium" entitlement is present and active, otherwise
     * nothing happens.
     */
    private fun makePurchase(product: Package) {
        Purchases.sharedInstance.purchasePackageWith(
            this,
            product,
            { error, userCancelled ->
                if (!userCancelled) {
                    Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
                }
            },
            { purchase, purchaserInfo ->
                purchaserInfo.entitlements["premium"]?.let {
                    if (it.isActive) {
                        handlePurchase(purchase)
                    }
                }
            }
        )
    }

    private fun setButtonsClose() {
        back_btn.setOnClickListener { onBackPressed() }
        close.setOnClickListener {
            // Close returns RESULT_OK with ActivityServerSelection.CLOSE_TAG set to true, whereas
            // the back button just calls onBackPressed and sets no result.
            setResult(Activity.RESULT_OK, Intent().putExtra(ActivityServerSelection.CLOSE_TAG, true))
            finish()
        }
    }

    private fun sendAppMetricaData(item: Purchase, currency: String, microAmount: Long) {
        // Passes the micro amount unchanged with the given currency code, and attaches the
        // purchase JSON and signature as the receipt.
        val revenue = Revenue.newBuilderWithMicros(
            microAmount,
            Currency.getInstance(currency) ?: Currency.getInstance("RUB")
        )
            .withProductID(item.sku)
            .withQuantity(1)
            .withReceipt(
                Revenue.Receipt.newBuilder()
                    .withData(item.originalJson)
                    .withSignature(item.signature)
                    .build()
            )
            .withPayload("{\"source\":\"Google Play\"}")
            .build()
        YandexMetrica.reportRevenue(revenue)
    }

    private fun getSku() {
        Purchases.sharedInstance.getOfferingsWith(
            { Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show() },
            { offerings ->
                weekProductDetails = getProductPackage(WEEK_TAG, offerings)
                monthProductDetails = getProductPackage(MONTH_TAG, offerings)
                yearProductDetails = getProductPackage(YEAR_TAG, offerings)
                initMainUI()
                hide(this)
            }
        )
    }

    private fun setupRestoreButton() {
        restorePurchases.setOnClickListener {
            // The label shows the loading text while the restore is in flight and is reset in both
            // the error and success callbacks.
            restorePurchases_text.text = getString(R.string.loading)
            Purchases.sharedInstance.restorePurchasesWith(
                {
                    Toast.makeText(this@ActivitySubscribing, it.message, Toast.LENGTH_SHORT).show()
                    restorePurchases_text.text = getString(R.string.restore_purchases)
                },
                {
                    restorePurchases_text.text = getString(R.string.restore_purchases)
                    it.entitlements["premium"]?.let {
                        if (it.isActive) {
                            // Closes the screen only when the restored "premium" entitlement is
                            // active; otherwise the user stays here.
                            finish()
                        }
                    }
                }
            )
        }
    }

    private fun handlePurchase(purchase: Purchase?) {
        val bundle = Bundle().apply {
            putString("fb_content", purchase.toString())
        }
        // Matches the purchase sku against the three tags; for an unknown sku or a null purchase,
        // product is null, so currency becomes "" and the micro amount 0.
        val product = when (purchase?.sku) {
            WEEK_TAG -> weekProductDetails?.product
            MONTH_TAG -> monthProductDetails?.product
            YEAR_TAG -> yearProductDetails?.product
            else -> null
        }
        val currency = product?.priceCurrencyCode ?: ""
        // Integer division truncates to whole units, for example 4_990_000 micros gives 4.
        val amount = if (product != null) ((product.priceAmountMicros / 1000000)) else 0
        val ecomItem = Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_ID, purchase?.orderId)
            putString("purchaseToken", purchase?.purchaseToken)
            putString("originalJson", purchase?.originalJson)
            putString("sku", purchase?.sku)
            putString("CURRENCY", currency)
            putString("CONTENT_TYPE", product?.sku ?: "")
            putString("purchaseTime", purchase?.purchaseTime.toString())
        }
        // The event bundle carries only the purchase's toString text under "fb_content".
        googleAnalytics.logEvent(BUY_SUBSCRIPTIONS, bundle)
        // Revenue goes to AppMetrica only for a non-null purchase.
        purchase?.let { sendAppMetricaData(it, currency, product?.priceAmountMicros ?: 0) }
        // Writes false to the shared "IS_NO_VIP_PREFERECES_KEY" flag before the screen closes.
        SharedSettings.setBoolean("IS_NO_VIP_PREFERECES_KEY", false)
        finish()
    }

    private fun setupTrialInformation() {
        // The trial button buys the month package, the same one the month plan button uses.
        trial.setOnClickListener { monthProductDetails?.let { it1 -> makePurchase(it1) } }
    }

    /**
     * Drops the last four digits and then shifts the decimal point two places: 4_990_000 micros
     * becomes 499, shown as 4.99 followed by the currency code.
     */
    private fun getPriceString(amount: Long, currencyCode: String) = "${
        BigDecimal(amount / 10000).movePointLeft(2)
    } $currencyCode"


    private fun setupClickListenerYear() {
        yearProductDetails?.let { details ->
            // Set the price in the views
            total_price_year.text =
                getPriceString(details.product.priceAmountMicros, details.product.priceCurrencyCode)
            // Shows the yearly micros divided by 50; for example 49_990_000 / 50 = 999_800, which
            // displays as 0.99.
            premiumOneYearPrice.text = getPriceString(
                details.product.priceAmountMicros / 50,
                details.product.priceCurrencyCode
            )
        }
        // Set the click listeners
        iv_premiumOneYear.setOnClickListener { yearProductDetails?.let { it1 -> makePurchase(it1) } }
    }

    private fun setupClickListenerMonth() {
        monthProductDetails?.let { details ->
            total_price_month.text = getPriceString(
                details.product.priceAmountMicros,
                details.product.priceCurrencyCode
            )
            // Shows the monthly micros divided by 4; for example 9_990_000 / 4 = 2_497_500, which
            // displays as 2.49.
            premiumOneMonthPrice.text =
                getPriceString(
                    details.product.priceAmountMicros / 4,
                    details.product.priceCurrencyCode
                )
        }
        iv_premiumOneMonth.setOnClickListener { monthProductDetails?.let { it1 -> makePurchase(it1) } }
    }

    private fun setupClickListenerWeek() {
        weekProductDetails?.let { details ->
            total_price_week.text = getPriceString(
                details.product.priceAmountMicros,
                details.product.priceCurrencyCode
            )
            // Unlike the month and year plans, both week views show the same full price.
            premiumOneWeekPrice.text =
                getPriceString(
                    details.product.priceAmountMicros, details.product.priceCurrencyCode
                )
        }
        // The listener reads weekProductDetails at tap time, so a tap does nothing when the week
        // package was not found.
        one_week_root.setOnClickListener { weekProductDetails?.let { it1 -> makePurchase(it1) } }
    }
}
