/*
 * Shows a splash screen, waits 1.5 s, counts the launch and then picks the next screen from a
 * paywall type stored in SharedSettings. When no known type is stored, it probes sources in turn:
 * the Play install referrer, then Firebase Dynamic Links, then Facebook deferred app links, and
 * then Firebase Remote Config. Most outcomes store a Paywalls name and re-enter
 * startNextScreenAfterInfoChecking, which now routes straight away. Later launches reuse the
 * stored type without probing again. The exceptions are the two postponed types, which query
 * Remote Config again on the next launch.
 */
package omg.vpn.free.proxy.view.activity

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.bumptech.glide.Glide
import com.facebook.applinks.AppLinkData
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import java.util.Timer
import java.util.TimerTask

import omg.vpn.free.proxy.R
import omg.vpn.free.proxy.model.InstallReferrer
import omg.vpn.free.proxy.util.sharedpr.SharedSettings
import omg.vpn.free.proxy.view.activity.tutorial.ActivityTutorial
import omg.vpn.free.proxy.view.views.StatusBar

class ActivitySplashWithAnimation: AppCompatActivity() {

    companion object {
        /**
         * Read in openNextScreen and set to false there the first time it reads true, so the
         * tutorial branch runs only once.
         */
        const val KEY_IS_FIRST_RUN = "key_first_run"
        /**
         * Holds a Paywalls constant name; a missing value or one that matches no constant sends
         * routing into the link probing chain.
         */
        const val KEY_TYPE_OF_PAYWALL = "KEY_TYPE_OF_PAYWALL"
    }

    /**
     * Assigned only in playStoreDeeps, just before startConnection; the listener reads it, so it
     * must be built first.
     */
    private lateinit var referrerInfo: InstallReferrerClient
    /**
     * Kept so onDestroy can cancel the pending routing; it stays null until the background thread
     * has created the timer.
     */
    private var settingUpTimer: Timer? = null
    /**
     * A getter, so the flag is read from SharedSettings on every access, not cached.
     */
    private val noVip get() = SharedSettings.getBoolean("IS_NO_VIP_PREFERECES_KEY")

    /**
     * Stored and matched by name, so renaming a constant makes earlier stored values unrecognised
     * and restarts link probing.
     */
    enum class Paywalls {
        GREY, WHITE, ALERT, SKIP, POSTPONE_CONFIG_GREY, POSTPONE_CONFIG_WHITE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        StatusBar.setStatusBarBackground(this)
        Glide.with(this).load(R.drawable.bg).into(findViewById<ImageView>(R.id.imageBg))
        Glide.with(this).load(R.drawable.splash_image).into(findViewById<ImageView>(R.id.splashImage))
        MobileAds.initialize(
            this
        ) { }
        Thread {
            // The timer thread is not a daemon, so it is cancelled in onDestroy. After 1500 ms the
            // launch counter and routing run back on the main thread, once per onCreate.
            val settings = Timer("SettingUp", false)
            settingUpTimer = settings
            settings.schedule(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        // The launch counter is bumped before routing, so it also counts launches
                        // that go on to probe links.
                        initCountStartApp()
                        startNextScreenAfterInfoChecking()
                    }
                }
            }, 1500)
        }.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        settingUpTimer?.cancel()
    }

    /**
     * Chooses the target activity, starts it and closes the splash. Example: with noVip true, a
     * stored KEY_EVEN_START of false and needGreyPaywall true, the flag flips to true and
     * ActivityTwoStart opens. On the next launch evenStart is true, so ActivityConnectedSuccess
     * opens. The paywall therefore shows on alternate launches.
     */
    private fun openNextScreen(notShowAllPreroles: Boolean,
                               paywallPostpone: Boolean? = null,
                               needGreyPaywall: Boolean? = null,
                               appWithAlert: Boolean? = null) {
        val nextScreen =
            when {
                // An alert takes priority over the first-run check and leaves KEY_IS_FIRST_RUN
                // untouched.
                appWithAlert == true -> ActivityConnectedSuccess::class.java
                SharedSettings.getBoolean(KEY_IS_FIRST_RUN) -> {
                    SharedSettings.setBoolean(KEY_IS_FIRST_RUN, false)
                    if (notShowAllPreroles) ActivityConnectedSuccess::class.java else ActivityTutorial::class.java
                }
                else -> {
                    val evenStart = SharedSettings.getBoolean("KEY_EVEN_START")
                    SharedSettings.setBoolean("KEY_EVEN_START", !evenStart)
                    // A postponed paywall always lands on ActivityConnectedSuccess, even on an
                    // even launch.
                    if (noVip && !evenStart && paywallPostpone != true) {
                        if (needGreyPaywall == true) ActivityTwoStart::class.java else ActivityMain::class.java
                    } else {
                        ActivityConnectedSuccess::class.java
                    }
                }
            }
        startActivity(Intent(this, nextScreen))
        // Finishing removes the splash from the back stack.
        finish()
    }

    private fun startNextScreenAfterInfoChecking() {
        runOnUiThread {
            val paywallType = SharedSettings.getString(KEY_TYPE_OF_PAYWALL)
            // A null result covers both an absent value and a string that names no constant.
            when(enumValues<Paywalls>().firstOrNull { it.name == paywallType }) {
                null -> {
                    playStoreDeeps()
                }
                Paywalls.GREY -> {
                    openNextScreen(
                        notShowAllPreroles = false,
                        needGreyPaywall = true
                    )
                }
                Paywalls.WHITE -> {
                    openNextScreen(
                        notShowAllPreroles = false,
                        needGreyPaywall = false
                    )
                }
                Paywalls.ALERT -> {
                    openNextScreen(
                        notShowAllPreroles = true,
                        appWithAlert = true
                    )
                }
                Paywalls.SKIP -> {
                    openNextScreen(
                        notShowAllPreroles = true
                    )
                }
                Paywalls.POSTPONE_CONFIG_GREY -> {
                    checkFirebaseConfigData(showGrey = true)
                }
                Paywalls.POSTPONE_CONFIG_WHITE -> {
                    checkFirebaseConfigData(showGrey = false)
                }
            }
        }
    }

    /**
     * These setters and needToAlertApp persist the choice and then re-enter routing, which now
     * hits a non-null branch instead of probing again.
     */
    private fun whitePaywall() {
        SharedSettings.setString(KEY_TYPE_OF_PAYWALL, Paywalls.WHITE.name)
        startNextScreenAfterInfoChecking()
    }

    private fun skipAllScreens() {
        SharedSettings.setString(KEY_TYPE_OF_PAYWALL, Paywalls.SKIP.name)
        startNextScreenAfterInfoChecking()
    }

    private fun greyPaywall() {
        SharedSettings.setString(KEY_TYPE_OF_PAYWALL, Paywalls.GREY.name)
        startNextScreenAfterInfoChecking()
    }

    /**
     * Opens the next screen directly instead of re-entering routing. The stored POSTPONE_CONFIG
     * type sends the next launch back to Remote Config with the same grey preference.
     */
    private fun nowPostponePaywall(isGrey: Boolean) {
        if (isGrey) {
            SharedSettings.setString(KEY_TYPE_OF_PAYWALL, Paywalls.POSTPONE_CONFIG_GREY.name)
        } else {
            SharedSettings.setString(KEY_TYPE_OF_PAYWALL, Paywalls.POSTPONE_CONFIG_WHITE.name)
        }
        openNextScreen(
            notShowAllPreroles = true,
            paywallPostpone = true
        )
    }

    private fun needToAlertApp() {
        SharedSettings.setString(KEY_TYPE_OF_PAYWALL, Paywalls.ALERT.name)
        startNextScreenAfterInfoChecking()
    }

    //Check deeplinks
    private fun playStoreDeeps() {
        // A new client is built on each call and replaces any earlier one in referrerInfo.
        referrerInfo = InstallReferrerClient.newBuilder(this).build()
        val listener = object: InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        val response = referrerInfo.installReferrer
                        val referrer = InstallReferrer(response)
                        val ref = referrer.installReferrerSource
                        val medium = referrer.installReferrerMedium
                        when {
                            (ref == "google") && (medium == "cpc") -> {
                                checkFirebaseConfigData(
                                    showGrey = true
                                )
                            }
                            else -> {
                                firebaseDeeps()
                            }
                        }
                        // The connection is ended after routing has been started, because the
                        // referrer data has already been read.
                        referrerInfo.endConnection()
                    }
                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        referrerInfo.endConnection()
                        firebaseDeeps()
                        FirebaseCrashlytics.getInstance().log("install referrer FEATURE_NOT_SUPPORTED")
                    }
                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        referrerInfo.endConnection()
                        firebaseDeeps()
                        FirebaseCrashlytics.getInstance().log("install referrer SERVICE_UNAVAILABLE")
                    }
                    InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR -> {
                        referrerInfo.endConnection()
                        firebaseDeeps()
                        FirebaseCrashlytics.getInstance().log("install referrer DEVELOPER_ERROR")
                    }
                }
            }

            // A disconnect only closes the client and does not continue routing.
            override fun onInstallReferrerServiceDisconnected() {
                referrerInfo.endConnection()
            }
        }

        referrerInfo.startConnection(listener)
    }

    private fun facebookDeeps() {
        // A null result, a null target URI or a non-matching link falls back to Remote Config with
        // grey disallowed.
        AppLinkData.fetchDeferredAppLinkData(this) { data ->
            val targetUri = data?.targetUri?.toString()
            val paywallLinkParts = targetUri?.split("omgvpn://paywall=")
            if (targetUri != null && targetUri.startsWith("omgvpn://paywall=") && paywallLinkParts != null && paywallLinkParts.size==2 && paywallLinkParts.first() == "") {
                when(paywallLinkParts.last()){
                    "start2vip" -> {
                        greyPaywall()
                    }
                    "alertvip" -> {
                        needToAlertApp()
                    }
                    else ->{
                        checkFirebaseConfigData(
                            showGrey = false
                        )
                    }
                }
            } else {
                checkFirebaseConfigData(showGrey = false)
            }
        }
    }

    //Request to Firebase config and next step
    private fun  checkFirebaseConfigData(showGrey: Boolean) {
        // Posted to the main thread so the Remote Config listeners are attached there, whichever
        // callback called this method.
        runOnUiThread {
            val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
            val configSettings =
                FirebaseRemoteConfigSettings.Builder().build()
            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)
            mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this@ActivitySplashWithAnimation,
                    OnCompleteListener<Boolean> { task ->
                        if (task.isSuccessful) {
                            // showGrey is true only on the google/cpc referrer path and for a
                            // stored POSTPONE_CONFIG_GREY.
                            val paywall_grey_enabled = mFirebaseRemoteConfig.getBoolean("paywall_grey_enabled")
                            when {
                                (showGrey) && (paywall_grey_enabled) -> {
                                    greyPaywall()
                                }
                                // The white flag is still checked when grey was requested but
                                // paywall_grey_enabled is false.
                                mFirebaseRemoteConfig.getBoolean("paywall_white_enabled") -> {
                                    whitePaywall()
                                }
                                else -> {
                                    skipAllScreens()
                                }
                            }
                        }
                    })
                .addOnFailureListener(OnFailureListener { exception ->
                    val errorMessage = exception.cause?.message
                    // Only host-resolution and Installations-unavailable failures postpone the
                    // paywall. For example, an offline first launch stores POSTPONE_CONFIG_WHITE
                    // and retries on the next launch.
                    when {
                        (errorMessage?.startsWith("Unable to resolve host", ignoreCase = true) == true)
                                || (errorMessage?.startsWith("Firebase Installations Service is unavailable", ignoreCase = true) == true) -> {
                            nowPostponePaywall(showGrey)
                        }
                        else -> {
                            // Any other fetch failure stores SKIP, and later launches reuse it
                            // without asking Remote Config again.
                            skipAllScreens()
                        }
                    }
                })
        }
    }

    private fun initCountStartApp(){
        // The stored count is read and written back plus one, so a count of 4 becomes 5.
        val count = SharedSettings.getInt("KEY_COUNT_START_APP_TAGGER")
        SharedSettings.setInt("KEY_COUNT_START_APP_TAGGER", count + 1)
    }

    private fun firebaseDeeps() {
        // Resolves a dynamic link from the Intent that launched the splash.
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
            .addOnSuccessListener(this) { pendingDynamicLinkData: PendingDynamicLinkData? ->
                if (pendingDynamicLinkData != null) {
                    val deepLink = pendingDynamicLinkData.link
                    if (deepLink != null) {
                        // Only the last path segment is compared, so a link ending in "/start2vip"
                        // selects the grey paywall whatever path precedes it.
                        when(deepLink.lastPathSegment) {
                            "start2vip" -> {
                                greyPaywall()
                            }
                            "alertvip" -> {
                                needToAlertApp()
                            }
                            else -> facebookDeeps()
                        }
                    } else {
                        facebookDeeps()
                    }
                } else {
                    facebookDeeps()
                }
            }
            .addOnFailureListener(this) { e ->
                facebookDeeps()
                // A lookup failure is recorded, but the Facebook check still runs so routing
                // continues.
                FirebaseCrashlytics.getInstance().recordException(e)
            }
    }

}
