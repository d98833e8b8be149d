/*
 * Shows a full-screen premium offer whose purchase button appears only after Firebase Remote
 * Config answers, then buys a RevenueCat package and reports the sale. onCreate hides the button,
 * loads the images, starts the arrow animation and calls checkFirebaseConfigData, whose callbacks
 * call setupMonthPriceInfo with remote values or with none. setupMonthPriceInfo places and reveals
 * the button and looks up the package asynchronously into generalProduct, so a tap does nothing
 * until that lookup succeeds. makePurchase runs the store flow, and an active "premium"
 * entitlement leads to handlePurchase, which logs analytics, reports revenue to AppMetrica, clears
 * the stored non-VIP flag and opens ActivityConnectedSuccess.
 */
package omg.vpn.free.proxy.view.activity

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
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
import java.math.BigDecimal
import java.util.Currency
import omg.vpn.free.proxy.R
import omg.vpn.free.proxy.util.sharedpr.SharedSettings
import omg.vpn.free.proxy.view.views.AnimationView
import omg.vpn.free.proxy.view.views.StatusBar

class ActivityTwoStart : AppCompatActivity() {

    private lateinit var googleAnalytics: FirebaseAnalytics
    /**
     * Set only by the offerings callback in setupMonthPriceInfo and read again by handlePurchase
     * for currency and price; it stays null if the lookup fails or finds no package.
     */
    private var generalProduct: Package? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_two_main)
        StatusBar.setStatusBarBackground(this)

        googleAnalytics = FirebaseAnalytics.getInstance(this)

        val linearLayoutButton = findViewById<LinearLayout>(R.id.button_start_layout)
        // Kept hidden until setupMonthPriceInfo has computed its bottom position, so it never
        // shows at the layout's default place.
        linearLayoutButton.visibility = View.INVISIBLE

        val buttons = findViewById<TextView>(R.id.buttonStart)
        buttons.visibility = View.INVISIBLE

        Glide.with(this)
            .load(R.drawable.bg)
            .into(findViewById<ImageView>(R.id.imageBg))

        Glide.with(this)
            .load(R.drawable.prerole_premium_logo)
            .fitCenter()
            .into(findViewById<ImageView>(R.id.image))

        // The fetch is asynchronous, so onCreate finishes first and the button appears later from
        // the config callbacks.
        checkFirebaseConfigData()

        val imgPrem = findViewById<AnimationView>(R.id.startPremImg)
        imgPrem.visibility = View.VISIBLE

        // The animation-list is set as the background so the safe cast below can start it; if the
        // background is not an AnimationDrawable the cast yields null and nothing starts.
        findViewById<AnimationView>(R.id.startPremImg)?.let {
            it.background = getDrawable(R.drawable.grey_animation_arrows)
        }
        (findViewById<AnimationView>(R.id.startPremImg).background as? AnimationDrawable)?.start()

    }

    override fun onBackPressed() {
        // super is not called, so back never returns to an earlier screen; after 700 ms the whole
        // task is finished instead.
        Handler(Looper.getMainLooper()).postDelayed({ finishAffinity() }, 700)
    }

    fun setupMonthPriceInfo(greySubscription: String? = null, greyButtonText: String? = null) {
        // Null or blank input, as on a failed fetch, falls back to "1_week_".
        val subscriptionId =
            greySubscription?.takeIf { it.isNotBlank() } ?: "1_week_" // Use remote config value or fallback

        val buttonText =
            greyButtonText?.takeIf { it.isNotBlank() } // Use remote config value if present
        // Without remote text the label from the layout is kept.
        if (buttonText != null) {
            findViewById<TextView>(R.id.buttonStart).text = buttonText
        }


        // Posting defers the work until after layout, when buttonStart has a measured height; run
        // directly, that height would be 0.
        findViewById<LinearLayout>(R.id.button_start_layout).post {
            val display = this.windowManager.defaultDisplay
            val size = Point()
            display.getSize(size)
            val screenHeight = size.y


            val buttonLayout =
                findViewById<LinearLayout>(R.id.button_start_layout)

            val layoutParams = buttonLayout.layoutParams as ViewGroup.MarginLayoutParams
            // The top margin pins the button near the bottom: screen height 2000 px, status bar
            // 80, button 150 and 16 dp at density 3 (48 px) give 2000 - 278 = 1722 px.
            layoutParams.setMargins(
                0,
                screenHeight - (getStatusBarHeight() + findViewById<TextView>(R.id.buttonStart).height + dpToPx(
                    this,
                    16f
                )),
                0,
                0
            )

            findViewById<LinearLayout>(R.id.button_start_layout).layoutParams =
                layoutParams

            findViewById<LinearLayout>(R.id.button_start_layout).visibility =
                View.VISIBLE
        }


        findViewById<TextView>(R.id.buttonStart).visibility = View.VISIBLE

        // A failed lookup only shows a toast and leaves generalProduct untouched.
        Purchases.sharedInstance.getOfferingsWith(
            {
                Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
            }
        ) { offerings ->

            val greyPackage = ActivitySubscribing.getProductPackage(subscriptionId, offerings)
            // A null package keeps any earlier value, so a missing id leaves the button inert.
            greyPackage?.let {
                generalProduct = greyPackage
            }
        }

        findViewById<TextView>(R.id.buttonStart).setOnClickListener {
            generalProduct?.let { product -> makePurchase(product) }
        }

    }

    private fun getStatusBarHeight(): Int {
        // The platform dimension is looked up by name; an id of 0 means it was not found, and the
        // height is then taken as 0.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else {
            0
        }
    }

    private fun dpToPx(context: Context, dp: Float): Int {
        // Converts with the display density and truncates toward zero: 16 dp at density 2.625 is
        // 42.0, giving 42.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            context.resources.displayMetrics
        ).toInt()
    }


    private fun checkFirebaseConfigData() {

        val firebase = FirebaseRemoteConfig.getInstance()
        // Default settings, so the library's default minimum fetch interval applies.
        val configSettings =
            FirebaseRemoteConfigSettings.Builder().build()
        firebase.setConfigSettingsAsync(configSettings)
        firebase.fetchAndActivate()
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    val greySubscription = firebase.getString("grey_paywall_subscription_id")
                    val greyButtonText = firebase.getString("grey_paywall_button_text")

                    // A completed but unsuccessful task does nothing here; the failure listener
                    // below handles that case.
                    setupMonthPriceInfo(greySubscription, greyButtonText)
                }
            }
            .addOnFailureListener {
                // Called without arguments, so the fallback id and the layout's button text are
                // used.
                setupMonthPriceInfo()
                FirebaseCrashlytics.getInstance().recordException(it)
            }


    }

    private fun makePurchase(product: Package) {
        // A user cancellation is silent and other errors show a toast; on success the flow
        // continues only when the "premium" entitlement exists and is active.
        Purchases.sharedInstance.purchasePackageWith(
            this,
            product,
            { error, userCancelled ->
                if (!userCancelled) {
                    // Some error handling
                    Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
                }
            }
        ) { purchase, purchaserInfo ->

            purchaserInfo.entitlements["premium"]?.let {
                if (it.isActive) {
                    handlePurchase(purchase)
                }
            }
        }
    }

    private fun handlePurchase(purchase: Purchase?) {
        val params = Bundle()
        // A null purchase gives the string "null" through Kotlin's nullable toString.
        params.putString("fb_content", purchase.toString())

        // Start Log Purchase
        var orderPrice: Long
        var currency = ""
        var itemId = ""

        // When generalProduct or its product is null, the item id and currency stay empty.
        generalProduct?.product?.let {
            itemId = it.sku
            currency = it.priceCurrencyCode
            // Integer division drops the fraction: 4_990_000 micros gives 4.
            orderPrice = it.priceAmountMicros / 1_000_000
        }

        val mFirebaseAnalytics = Bundle()
        mFirebaseAnalytics.putString(FirebaseAnalytics.Param.ITEM_ID, purchase?.orderId)
        mFirebaseAnalytics.putString("purchaseToken", purchase?.purchaseToken)
        mFirebaseAnalytics.putString("originalJson", purchase?.originalJson)
        mFirebaseAnalytics.putString("sku", purchase?.sku)
        mFirebaseAnalytics.putString("CURRENCY", currency)
        mFirebaseAnalytics.putString("CONTENT_TYPE", itemId)
        mFirebaseAnalytics.putString(
            "purchaseTime",
            purchase?.purchaseTime.toString()
        )

        // The event carries only the params bundle with the purchase's string form.
        googleAnalytics.logEvent("BUY_SUBSCRIPTIONS", params)

        // end LogPurchase

        purchase?.let {
            // The price falls back to 0 micros when no product details are held.
            sendAppMetricaData(it, currency, generalProduct?.product?.priceAmountMicros ?: 0)
        }

        // Clears the flag stored under this key before opening the success screen.
        SharedSettings.setBoolean("IS_NO_VIP_PREFERECES_KEY", false)
        startActivity(
            Intent(
                this,
                ActivityConnectedSuccess::class.java
            )
        )
        // Finishing removes the offer screen, so back from the next screen does not return here.
        finish()
    }

    private fun sendAppMetricaData(purchase: Purchase, currency: String, priceMicros: Long) {
        val appMetricaReceipt = Revenue.Receipt.newBuilder()
            .withData(purchase.originalJson)
            .withSignature(purchase.signature)
            .build()
        // Revenue is given in micros with the product's currency code, and the receipt carries the
        // purchase JSON and signature.
        val appMetricaRevenue = Revenue.newBuilderWithMicros(
            priceMicros,
            Currency.getInstance(
                currency
            ) ?: Currency.getInstance("RUB")
        ).withProductID(purchase.sku)
            .withQuantity(1)
            .withReceipt(appMetricaReceipt)
            .withPayload("{\"source\":\"Google Play\"}")
            .build()

        YandexMetrica.reportRevenue(appMetricaRevenue)
    }

    private fun getPriceString(priceMicros: Long, priceCurrencyCode: String): String {
        val scale = 2
        // Dividing by 10000 keeps whole cents before moving the point two places: 4_990_000 micros
        // gives 499, then 4.99, so the result is "4.99 USD".
        val amount = BigDecimal(priceMicros / 10000).movePointLeft(scale).toString()
        return "$amount $priceCurrencyCode"
    }

}
