/*
 * Runs the screen that connects and disconnects the VPN and shows whether it is connected. A tap
 * on the start button looks up the user's country, fetches the server list and picks a server: the
 * user's choice, the first "cn" server, or the one with the lowest ping. It then builds a JSON
 * config and hands it on a worker thread to the bound VpnOmgService. Results come back through
 * sendPluginResult, which moves statusConnection, swaps the connected and disconnected layouts,
 * and on a failed START retries the server's backup hosts in order. Alongside this, subscription
 * checks set the IS_NO_VIP_PREFERECES_KEY setting, which gates interstitial and banner ads,
 * paywall prompts and account-hold dialogs; one shared Handler carries the timers and retry loops
 * until onDestroy clears it.
 */
package omg.vpn.free.proxy.view.activity

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.drawable.AnimationDrawable
import android.net.TrafficStats
import android.net.Uri
import android.net.VpnService
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.InterstitialAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.revenuecat.purchases.EntitlementInfo
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getOfferingsWith
import com.revenuecat.purchases.getPurchaserInfoWith
import com.revenuecat.purchases.purchasePackageWith
import com.yandex.metrica.Revenue
import com.yandex.metrica.YandexMetrica

import io.reactivex.rxkotlin.subscribeBy

import java.util.Currency
import java.util.Locale
import java.util.UUID
import java.util.logging.Level

import me.grantland.widget.AutofitTextView

import omg.vpn.free.proxy.MyVPNApp
import omg.vpn.free.proxy.OutlinesPlugin
import omg.vpn.free.proxy.R
import omg.vpn.free.proxy.constants.CONNECTION_INSTANCE_ACTIONS
import omg.vpn.free.proxy.constants.LOGGER_KEY
import omg.vpn.free.proxy.constants.formatSecondsToConnectionTime
import omg.vpn.free.proxy.extensions.getCodeByCountryName
import omg.vpn.free.proxy.logs.LogHandler
import omg.vpn.free.proxy.logs.ResultPlugin
import omg.vpn.free.proxy.model.ConnectionStatus
import omg.vpn.free.proxy.model.serversentity.ServerEntity
import omg.vpn.free.proxy.ping.PingCheckHelper
import omg.vpn.free.proxy.ping.PingHelper
import omg.vpn.free.proxy.shadowsocks.ShadowsocksConnectivityHelper
import omg.vpn.free.proxy.util.hide
import omg.vpn.free.proxy.util.request
import omg.vpn.free.proxy.util.sharedpr.SharedSettings
import omg.vpn.free.proxy.view.activity.ActivitySplashWithAnimation.Paywalls
import omg.vpn.free.proxy.view.views.AnimationView
import omg.vpn.free.proxy.view.views.OutlineTextView
import omg.vpn.free.proxy.view.views.StatusBar
import omg.vpn.free.proxy.vpn.VpnOmgService

import org.json.JSONArray
import org.json.JSONObject

class ActivityConnectedSuccess : AppCompatActivity() {

    /**
     * Reads the setting on every access, so a change made by checkPurchases, adWasOffed or
     * handlePurchase takes effect at the next check without any refresh.
     */
    private val noVip: Boolean
        get() = SharedSettings.getBoolean("IS_NO_VIP_PREFERECES_KEY")

    companion object {
        fun newIntent(context: Context) = Intent(context, ActivityConnectedSuccess::class.java)
    }

    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy, so it
     * receives service broadcasts for as long as the activity exists.
     */
    private val vpnBoxBroadcastReceiver = VpnBoxBroadcastReceiver()
    /**
     * Counts the polls made by canShowAdvertisingVideo, which stops rescheduling once this reaches
     * 20; it is never reset.
     */
    private var countCanShow: Int = 0
    private lateinit var googleAnalytics: FirebaseAnalytics
    /**
     * Set on the worker thread in executeAsync before prepareAndRunVpnConnection runs. It is kept
     * in a field because, when VPN permission is needed, startOmgVpnConnection runs later from
     * onActivityResult and must still find the same id and config.
     */
    private var startReqConnectionId: String? = null


    /**
     * The serverConfig object built by executeVPN and read from index 1 of the argument array; it
     * is passed unchanged to VpnOmgService.startConnection.
     */
    private var startReqConfig: JSONObject? = null


    /**
     * False means the next executeVPN uses server.ip. sendPluginResult sets it to true when a
     * START leaves no active connection, which switches executeVPN to the backup hosts. It goes
     * back to false on success or once the backups run out.
     */
    private var unreachableMainServer: Boolean = false

    /**
     * Inflated once in initDisconnectDialog and reused each time the confirmation dialog is shown.
     */
    private var disconnectPopupView: View? = null

    /**
     * Server picked on the selection screen and stored by onActivityResult. When it is set,
     * loadServers connects to it for non-"cn" countries instead of running the ping search.
     */
    private var serverEntity: ServerEntity? = null


    /**
     * The connected layout needs both flags: the first is set by a successful START result and the
     * second by the 2-second connect animation. showConnectUI clears both.
     */
    private var flagStartConnectionFinished = false
    private var flagStartConnectionAnimationFinished = false
    /**
     * Raw body of the country request; CheckPingAsyncTask skips every server whose countryCode
     * equals this value.
     */
    private var myCountry: String? = null

    private var pingCheckHelper: PingCheckHelper<Activity>? = null

    /**
     * Requests that stay true until the matching interstitial is actually shown, so the 2-second
     * retry loops know when to stop.
     */
    private var isNeedMainAdShown: Boolean = false
    private var isNeedCloseConnectAdvestShown: Boolean = false
    private var isOpenAdShown: Boolean = false

    /**
     * Created only when noVip holds during initAdd, so the show methods check isInitialized and
     * call initAdd themselves if it was never set.
     */
    private lateinit var mainInterstitialAd: InterstitialAd
    private lateinit var closeConnectAdvest: InterstitialAd

    /**
     * Disconnect confirmation dialog, built once in initDisconnectDialog and shown again on each
     * tap of the connected button.
     */
    private lateinit var dialog: AlertDialog

    private lateinit var billingClient: BillingClient

    /**
     * Weekly package found by getProductInfo; it stays null until the offerings load, and until
     * then the OK button of showVipAlert buys nothing.
     */
    private var weekProductDetails: Package? = null

    /**
     * Set and cleared by serviceConnectListener. While it is null, the start, stop and running
     * checks report an UNEXPECTED error through onVpnOmgServiceNotBound instead of calling the
     * service.
     */
    private var vpnBoxService: VpnOmgService? = null

    /**
     * Seconds shown on the connected timer; it goes up by one per tick and is reset to 0 whenever
     * the disconnected layout is shown.
     */
    private var connectionTime: Long = 0L

    /**
     * Controls the timer: a tick reschedules itself only while this is true, so setting it to
     * false ends the chain on the next tick.
     */
    private var isActive = false
    /**
     * Byte counters for this app's uid, saved by updatePreviousTraffData when the user confirms a
     * disconnect.
     */
    private var previousSendedTraff: Long? = null
    private var previousLoadedTraff: Long? = null

    /**
     * handleConnectionActions acts only on STATUS_CONNECTED and STATUS_DISCONNECTED. While it is
     * CONNECTING (set by loadUsersCountry), or still null, taps on the connection buttons do
     * nothing.
     */
    private var statusConnection: ConnectionStatus? = null
    /**
     * The order of steps matters. The layout must be set before initAdd, initButtons and
     * initBackground look up views by id. The disconnected layout is shown before the receiver is
     * registered and the service is bound, so that onServiceConnected can switch to the connected
     * layout if the service still holds an active connection.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBar.setStatusBarBackground(this)

        // Starts the billing connection early; once setup succeeds, its callback runs
        // checkPurchases(true).
        initPurchases()

        setContentView(R.layout.activity_connected_success)

        initDisconnectDialog()
        initAdd()

        googleAnalytics = FirebaseAnalytics.getInstance(this)

        // Sets STATUS_DISCONNECTED before initButtons attaches listeners, so the first tap on
        // start is handled as a connect.
        initConnectionVariable()
        initButtons()

        initBackground()

        // Listens for the three service actions; VpnBoxBroadcastReceiver turns each one into a
        // ResultPlugin for sendPluginResult.
        val intentFilter = IntentFilter()
        intentFilter.addAction(OutlinesPlugin.StatusAction.START.value)
        intentFilter.addAction(OutlinesPlugin.StatusAction.STOP.value)
        intentFilter.addAction(OutlinesPlugin.StatusAction.ON_STATUS_CHANGE.value)

        showConnectActions(false)

        LocalBroadcastManager.getInstance(this)
            .registerReceiver(this.vpnBoxBroadcastReceiver, intentFilter)

        // BIND_AUTO_CREATE creates the service if it is not running; vpnBoxService stays null
        // until onServiceConnected.
        this.bindService(
            Intent(this, VpnOmgService::class.java),
            this.serviceConnectListener,
            Context.BIND_AUTO_CREATE
        )
        // The product lookup runs in the background, and its success callback rebuilds the buttons
        // through initMainUI.
        initGarbageCollection()
        getProductInfo()
    }

    /**
     * Loads the static images through Glide. The two startConnectionBg views start with their
     * disabled variants; showConnectUI(true) swaps them to enabled, and a disconnect swaps them
     * back.
     */
    private fun initBackground() {
        Glide.with(this).load(R.drawable.bg)
            .into(findViewById<ImageView>(R.id.background))

        Glide.with(this).load(R.drawable.main_connection_disconnected)
            .into(findViewById<ImageView>(R.id.startConnection))

        Glide.with(this).load(R.drawable.main_connection_connected)
            .into(findViewById<ImageView>(R.id.endConnection))

        Glide.with(this).load(R.drawable.activity_connection_start_animation_background)
            .into(findViewById<ImageView>(R.id.disconnectBackground))

        Glide.with(this).load(R.drawable.bg_location)
            .into(findViewById<ImageView>(R.id.changeLocationBackground))

        Glide.with(this).load(R.drawable.down)
            .into(findViewById<AppCompatImageView>(R.id.selectServerDetailsBackground))

        Glide.with(this).load(R.drawable.ic_fastest_server_2)
            .into(findViewById<ImageView>(R.id.imageView))

        Glide.with(this).load(R.drawable.banner_no_ads_bg)
            .into(findViewById<ImageView>(R.id.ad_free_bg))

        Glide.with(this).load(R.drawable.con_bg_disabled)
            .into(findViewById<ImageView>(R.id.startConnectionBg2))

        Glide.with(this).load(R.drawable.con_anim_bg_disabled)
            .into(findViewById<ImageView>(R.id.startConnectionBg))

    }

    /**
     * Index of the next backup host to try. executeVPN increases it after each backup attempt, and
     * it is reset to 0 on success or when the list is used up.
     */
    private var backupsChecked = 0
    /**
     * Server of the attempt in progress. sendPluginResult retries with it after a failed START;
     * setting it to null after success or exhaustion ends the retries.
     */
    private var currentServer: ServerEntity? = null

    /**
     * Created during construction on the main thread, so every post runs on the UI thread.
     * onDestroy removes everything queued on it.
     */
    private val handler = Handler()

    /**
     * Posts GarbageCollectionRunnable once, 10 000 ms after onCreate; the post is dropped if
     * onDestroy clears the handler first.
     */
    private fun initGarbageCollection() {
        handler.postDelayed(GarbageCollectionRunnable, 10000)
    }

    /**
     * Runs on the executeAsync worker thread. If the system still needs the user's VPN permission,
     * nothing starts here, and the connection resumes in onActivityResult once permission is
     * granted.
     */
    private fun prepareAndRunVpnConnection() {
        if (prepareVpnService()) {
            startOmgVpnConnection()
        }
    }

    /**
     * Each tick first checks isActive, then adds one second, updates the label and posts the next
     * tick. For example, after 65 ticks connectionTime is 65 and the label shows it through
     * formatSecondsToConnectionTime. The chain ends on the first tick that finds isActive false.
     */
    private fun startConnectionTimer() {
        handler.postDelayed({
            if (isActive) {
                connectionTime++
                findViewById<OutlineTextView>(R.id.connectedTime)
                    .text = connectionTime.formatSecondsToConnectionTime()
                startConnectionTimer()
            }
        }, 1000)
    }

    /**
     * key_count_show goes up on every resume. The VIP dialog appears on every 6th resume (6, 12,
     * 18…), and the rate dialog on every 10th (10, 20…) once KEY_COUNT_START_APP_TAGGER is above
     * 3; on the 30th, both conditions hold.
     */
    override fun onResume() {
        super.onResume()
        checkPurchases()

        SharedSettings.setInt("key_count_show", SharedSettings.getInt("key_count_show") + 1)

        if (SharedSettings.getInt("key_count_show") % 6 == 0) {
            showVIPDialog()
        }

        if (SharedSettings.getInt("key_count_show") % 10 == 0
            && SharedSettings.getInt("KEY_COUNT_START_APP_TAGGER") > 3
        ) {
            showRateUsDialog()
        }
    }

    /**
     * Only for non-VIP users. The first start of this activity instance polls for the open ad.
     * Later starts show the main interstitial, but only once the app-level open ad has closed and
     * no splash ad is showing. initTrialButton runs every time because noVip may have changed
     * while the activity was stopped.
     */
    override fun onStart() {
        super.onStart()

        if (noVip) {
            if (!isOpenAdShown) {
                showOpenAd()
            } else {
                if (MyVPNApp.getInstance()!!.isOpenInterstitialAdClosed && !isSplashAdShowing()) {
                    isNeedMainAdShown = true
                    showMainAd()
                }
            }
        }

        initTrialButton()
    }

    /**
     * Both helpers treat a missing app instance as false.
     */
    private fun isSplashAdShowing() = MyVPNApp.getInstance()?.isSplashAdShowing ?: false
    private fun appWasStopped() = MyVPNApp.getInstance()?.appWasStopped() ?: false

    /**
     * Remembers the server so that a failed START can retry it through its backup hosts.
     */
    fun tryToConnect(server: ServerEntity) {
        currentServer = server
        executeVPN(server)
    }

    /**
     * Host used by the most recent attempt: the main ip, or the backup that is being tried.
     */
    private var serverUrl: String = ""

    /**
     * Each attempt gets a new UUID, saved under key_id_connection; onServiceConnected and the STOP
     * path look the connection up by this id.
     */
    private fun executeVPN(server: ServerEntity) {
        val connectionId = UUID.randomUUID().toString()
        SharedSettings.setString("key_id_connection", connectionId)
        val jsonArray = JSONArray()
        val serverConfig = JSONObject()

        try {
            if (!unreachableMainServer) {
                serverConfig.put("host", server.ip)
                serverUrl = server.ip
            } else {
                val backups = server.backup

                // Example with two backups. The first attempt uses server.ip. After a failure,
                // backups[0] is tried and backupsChecked becomes 1; after another, backups[1] is
                // tried and it becomes 2. On the third failure 2 + 1 > 2, so the user sees
                // "Connect error" and the screen returns to disconnected.
                if (backupsChecked + 1 > backups.size) {
                    Toast.makeText(this, "Connect error", Toast.LENGTH_SHORT).show()
                    unreachableMainServer = false
                    currentServer = null
                    backupsChecked = 0
                    statusConnection = ConnectionStatus.STATUS_DISCONNECTED

                    showConnectActions(false)
                    return
                }

                serverConfig.put("host", backups[backupsChecked])
                serverUrl = backups[backupsChecked]

                backupsChecked++
            }

            serverConfig.put("port", server.port)
            serverConfig.put("password", server.password)
            // The cipher method is fixed here; only host, port and password come from the server
            // entity.
            serverConfig.put("method", "aes-256-cfb")

            // executeAsync reads the server config from index 1
            jsonArray.put("sdfds")
            jsonArray.put(serverConfig)

            showSelectedServer(server)
            // Stores the server id; the STOP result and onServiceConnected set it back to 0.
            SharedSettings.setInt("key_current_server", server.id)

        } catch (e: Exception) {
        }


        // Any exception thrown while the config is built is swallowed, and this call still runs.
        // If the array then lacks index 1, getJSONObject(1) throws inside the worker's try block,
        // which logs the error.
        executeAsync(connectionId, OutlinesPlugin.StatusAction.START.value, jsonArray)
    }

    /**
     * A successful purchase made through the billing client runs checkPurchases again to refresh
     * the ad state; cancellations and other codes are only logged.
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult, list ->
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && list != null) {
            Log.d("ActivityConnectedTAG", "purchasesUpdatedListener: purchase: $list")
            checkPurchases()
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.d("ActivityConnectedTAG", "Handle an error caused by a user cancelling the purchase flow.")
        } else {
            Log.d("ActivityConnectedTAG", "Handle any other error codes: ${billingResult.responseCode}")
        }
    }

    /**
     * Removing every callback and message ends the timer, the ad retry loops and any delayed
     * reconnect posted on the shared handler.
     */
    override fun onDestroy() {
        super.onDestroy()
        val baseContext = this.baseContext
        LocalBroadcastManager.getInstance(baseContext)
            .unregisterReceiver(this.vpnBoxBroadcastReceiver)
        baseContext.unbindService(this.serviceConnectListener)
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Saves the current transmit and receive byte totals for this app's uid, as reported by
     * TrafficStats.
     */
    private fun updatePreviousTraffData() {
        previousSendedTraff = TrafficStats.getUidTxBytes(applicationInfo.uid)
        previousLoadedTraff = TrafficStats.getUidRxBytes(applicationInfo.uid)
    }

    /**
     * Retries every 2 s until the app-level open ad has loaded and the app is not stopped.
     * isOpenAdShown makes sure it is shown once per activity instance.
     */
    private fun showOpenAd() {
        val openInterstitialAd = MyVPNApp.getInstance()?.openInterstitialAd

        if (!isOpenAdShown && openInterstitialAd != null && openInterstitialAd.isLoaded
            && !appWasStopped()
        ) {
            openInterstitialAd.show()
            isOpenAdShown = true
        } else {
            handler.postDelayed({ showOpenAd() }, 2000)
        }
    }

    /**
     * Runs while isNeedMainAdShown is true: it shows the ad when it has loaded, otherwise retries
     * every 2 s, creating the ads through initAdd first if they were never set up.
     */
    private fun showMainAd() {
        if (isNeedMainAdShown) {
            if (::mainInterstitialAd.isInitialized) {
                if (mainInterstitialAd.isLoaded
                    && !appWasStopped()
                ) {
                    mainInterstitialAd.show()
                    isNeedMainAdShown = false
                } else {
                    handler.postDelayed({ showMainAd() }, 2000)
                }
            } else {
                initAdd()
                handler.postDelayed({ showMainAd() }, 2000)
            }
        }
    }

    /**
     * Does nothing for VIP users. Both interstitials are created on each call, and the banner is
     * requested only while the app is not stopped.
     */
    private fun initAdd() {
        if (noVip) {
            initMainAd()
            initCloseConnectAdvest()

            if (!appWasStopped()) {
                val mAdView = findViewById<AdView>(R.id.adsBanner)
                val adRequest = AdRequest.Builder().build()
                mAdView.loadAd(adRequest)
            }
        }
    }

    private fun initMainAd() {
        mainInterstitialAd = InterstitialAd(this)
        mainInterstitialAd.adUnitId = getString(R.string.ads_id_inter_main)
        mainInterstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
            }

            override fun onAdFailedToLoad(p0: Int) {
            }

            // Loads the next ad as soon as this one closes, so a later showMainAd finds it ready.
            override fun onAdClosed() {
                mainInterstitialAd.loadAd(AdRequest.Builder().build())
            }

            override fun onAdOpened() {
            }

            override fun onAdLeftApplication() {
            }

            override fun onAdClicked() {
            }
        }

        mainInterstitialAd.loadAd(AdRequest.Builder().build())
    }

    /**
     * The dialog sits at the bottom of the window. Its disconnect button saves the traffic
     * counters, calls handleConnectionActions (which starts a disconnect while CONNECTED) and, for
     * non-VIP users, queues the close-connection interstitial.
     */
    private fun initDisconnectDialog() {
        disconnectPopupView =
            LayoutInflater.from(this).inflate(R.layout.disconnect_popup, null)

        val dialogBuilder = AlertDialog.Builder(this, R.style.CustomDialogTheme)

        dialogBuilder.setView(disconnectPopupView)

        val disconnect = disconnectPopupView!!.findViewById<ImageView>(R.id.disconnect)
        val cancel = disconnectPopupView!!.findViewById<ImageView>(R.id.cancel)

        dialog = dialogBuilder.create()

        disconnect.setOnClickListener {
            updatePreviousTraffData()
            handleConnectionActions()

            if (noVip) {
                isNeedCloseConnectAdvestShown = true
                showCloseConnectAdvest()
            }

            dialog.dismiss()
        }

        cancel.setOnClickListener {
            dialog.dismiss()
        }

        val dialogWindow = dialog.window
        if (dialogWindow != null) {
            val lp = dialogWindow.attributes

            lp.gravity = Gravity.BOTTOM
            dialogWindow.attributes = lp
        }

        dialog.setOnDismissListener(NoOpDismissListener)
    }

    /**
     * Called from onCreate and again from initMainUI; each call sets the listeners again,
     * replacing the earlier ones.
     */
    private fun initButtons() {
        initOnConnectButton()
        initOtherButton()

        initTrialButton()
    }

    /**
     * Setting CONNECTING makes further taps do nothing until a result arrives. A failed country
     * request shows its message and returns the screen to disconnected; on success, loadServers
     * runs with the body.
     */
    private fun loadUsersCountry() {
        statusConnection = ConnectionStatus.CONNECTING
        request().country?.subscribeBy(
            onError = {
                Toast.makeText(this, it.message, Toast.LENGTH_SHORT)
                    .show()
                it.printStackTrace()

                statusConnection = ConnectionStatus.STATUS_DISCONNECTED
                showConnectActions(false)
            },
            onSuccess = {
                // The response body can be read only once
                val country = it.string()
                myCountry = country

                loadServers(country)
            }
        )
    }

    /**
     * The connected button asks for confirmation first, while the disconnected button starts
     * connecting at once.
     */
    private fun initOnConnectButton() {
        findViewById<ImageView>(R.id.endConnection).setOnClickListener {
            showDisconnectPopup()
        }

        findViewById<ImageView>(R.id.startConnection).setOnClickListener {
            handleConnectionActions()
        }
    }

    /**
     * The dialog is not shown while the activity is finishing.
     */
    private fun showDisconnectPopup() {
        if (!isFinishing) {
            dialog.show()
        }
    }

    private fun initConnectionVariable() {
        statusConnection = ConnectionStatus.STATUS_DISCONNECTED
    }

    /**
     * When CONNECTED, a tap starts the disconnect sequence. When DISCONNECTED, non-VIP users under
     * the ALERT paywall get the purchase alert instead of a connection. Any other status is
     * ignored.
     */
    private fun handleConnectionActions() {
        when (statusConnection) {
            ConnectionStatus.STATUS_CONNECTED -> {
                showConnectionActions(ConnectionProcessType.DISCONNECTING)
            }
            ConnectionStatus.STATUS_DISCONNECTED -> {
                if (paywallSavedType == Paywalls.ALERT
                    && noVip
                ) {
                    showVipAlert()
                } else {
                    showConnectionActions(ConnectionProcessType.CONNECTING)
                }
            }
        }
    }

    /**
     * Same retry pattern as showMainAd: retries every 2 s while requested, and runs initAdd if the
     * ad was never created. Unlike showMainAd, it does not check appWasStopped.
     */
    private fun showCloseConnectAdvest() {
        if (isNeedCloseConnectAdvestShown) {
            if (::closeConnectAdvest.isInitialized) {
                if (closeConnectAdvest.isLoaded) {
                    closeConnectAdvest.show()
                    isNeedCloseConnectAdvestShown = false
                } else {
                    handler.postDelayed({ showCloseConnectAdvest() }, 2000)
                }
            } else {
                initAdd()
                handler.postDelayed({ showCloseConnectAdvest() }, 2000)
            }
        }
    }

    /**
     * Created in initAdd for non-VIP users, and loaded again after each close.
     */
    private fun initCloseConnectAdvest() {
        closeConnectAdvest = InterstitialAd(this)
        closeConnectAdvest.adUnitId = getString(R.string.ads_id_inter_disconnect)
        closeConnectAdvest.adListener = object : AdListener() {
            override fun onAdLoaded() {
            }

            override fun onAdFailedToLoad(p0: Int) {
            }

            override fun onAdClosed() {
                closeConnectAdvest.loadAd(AdRequest.Builder().build())
            }

            override fun onAdOpened() {
            }

            override fun onAdLeftApplication() {
            }

            override fun onAdClicked() {
            }
        }

        closeConnectAdvest.loadAd(AdRequest.Builder().build())
    }

    /**
     * The three trial views are visible only for non-VIP users. A tap opens the ALERT paywall
     * alert when that paywall is set, otherwise the subscription screen.
     */
    private fun initTrialButton() {
        findViewById<ImageView>(R.id.ad_free_bg).visibility =
            if (noVip) View.VISIBLE else View.GONE

        findViewById<TextView>(R.id.start_for_f).visibility =
            if (noVip) View.VISIBLE else View.GONE

        findViewById<TextView>(R.id.trial).visibility = if (noVip) View.VISIBLE else View.GONE

        findViewById<TextView>(R.id.trial).setOnClickListener {
            if (paywallSavedType == Paywalls.ALERT
                && noVip
            ) {
                showVipAlert()
            } else {
                startActivity(ActivitySubscribing.newIntent(this))
            }
        }
    }

    /**
     * The server selection result arrives with request code 5, which onActivityResult handles
     * first.
     */
    private fun initOtherButton() {
        findViewById<TextView>(R.id.changeLocation).setOnClickListener {
            if (paywallSavedType == Paywalls.ALERT
                && noVip
            ) {
                showVipAlert()
            } else {
                startActivityForResult(
                    ActivityServerSelection.newIntent(this, noVip),
                    5
                )
            }
        }
    }

    /**
     * Stops the connection whose id was saved by the last executeVPN.
     */
    private fun handleDisconnectinoActions() {
        executeAsync(
            SharedSettings.getString("key_id_connection"),
            OutlinesPlugin.StatusAction.STOP.value,
            JSONArray()
        )
    }

    /**
     * OK starts a purchase of the weekly package, but only if getProductInfo has already found it.
     */
    private fun showVipAlert() {
        val dialog = AlertDialog.Builder(this)
            .setMessage(getString(R.string.paywall_alert))
            .setPositiveButton("OK") { dialog, _ ->
                weekProductDetails?.let { makePurchase(it) }
                dialog.dismiss()
            }
            .setNegativeButton(getString(R.string.cancel), VipAlertDismissListener).create()

        if (!isFinishing) {
            dialog.show()
        }
    }

    /**
     * Looks up the package named "1_week_" among the offerings. On success it re-initialises the
     * buttons and calls hide; on error it shows the message and leaves the buttons as they are.
     */
    private fun getProductInfo() {
        Purchases.sharedInstance.getOfferingsWith({
            Toast.makeText(this, it.message, Toast.LENGTH_SHORT).show()
        }) {
            val weekProductPackage = ActivitySubscribing.getProductPackage("1_week_", it)

            if (weekProductPackage != null) {
                weekProductDetails = weekProductPackage
            }

            initMainUI()
            hide(this)
        }
    }

    /**
     * Errors are shown unless the user cancelled. On success, handlePurchase runs only when the
     * "premium" entitlement is active.
     */
    private fun makePurchase(product: Package) {
        Purchases.sharedInstance.purchasePackageWith(this, product, { error, userCancelled ->
            if (!userCancelled) {
                Toast.makeText(this, error.message, Toast.LENGTH_SHORT).show()
            }
        }, { productPurchase, purchaserInfo ->
            val premium: EntitlementInfo? = purchaserInfo.entitlements.get("premium")

            premium?.let {
                if (premium.isActive) {
                    handlePurchase(productPurchase)
                }
            }
        })
    }

    /**
     * Kept in fields so that a dialog still showing can be dismissed before a new one replaces it.
     */
    private var accWasHolded: Dialog? = null
    private var holdedAccWasRestored: Dialog? = null

    /**
     * Only the "1_week_" sku is matched to product details; for any other sku, the currency and
     * content type stay empty. The analytics event carries params with the purchase's string form.
     * Finally, IS_NO_VIP_PREFERECES_KEY is set to false.
     */
    private fun handlePurchase(purchase: Purchase?) {
        val params = Bundle()
        params.putString("fb_content", purchase.toString())

        val productDetails = when (purchase?.sku) {
            "1_week_" -> weekProductDetails?.product
            else -> null
        }

        var productDetailsQueryContentType = ""
        val productCurrency: String
        val productPrice: Long
        productDetailsQueryContentType = if (productDetails != null) {
            productCurrency = productDetails.priceCurrencyCode
            // Integer division turns micros into whole units, so 4 990 000 micros becomes 4.
            productPrice = productDetails.priceAmountMicros / 1000000

            productDetails.sku
        } else {
            productCurrency = ""

            ""
        }

        val orderConfirmation = Bundle()

        orderConfirmation.putString("item_id", purchase?.orderId)
        orderConfirmation.putString("purchaseToken", purchase?.purchaseToken)
        orderConfirmation.putString("originalJson", purchase?.originalJson)
        orderConfirmation.putString("sku", purchase?.sku)
        orderConfirmation.putString("CURRENCY", productCurrency)
        orderConfirmation.putString("CONTENT_TYPE", productDetailsQueryContentType)
        orderConfirmation.putString("purchaseTime", purchase?.purchaseTime.toString())

        googleAnalytics.logEvent("BUY_SUBSCRIPTIONS", params)

        if (purchase != null) {
            // The revenue report gets the raw micros, or 0 when no product details matched.
            sendAppMetricaData(productCurrency, purchase, productDetails?.priceAmountMicros ?: 0)
        }

        SharedSettings.setBoolean("IS_NO_VIP_PREFERECES_KEY", !true)
    }

    /**
     * Reports the revenue in micros with the given currency code, a quantity of 1, a receipt built
     * from the purchase JSON and signature, and a fixed "Google Play" source payload.
     */
    private fun sendAppMetricaData(
        currencyName: String,
        purchase: Purchase,
        priceAmountMicros: Long
    ) {
        val revenueBuilder = Revenue.newBuilderWithMicros(
            priceAmountMicros,
            Currency.getInstance(currencyName) ?: Currency.getInstance("RUB")
        )
        val revenue: Revenue = revenueBuilder.withProductID(purchase.sku)
            .withQuantity(1)
            .withReceipt(
                Revenue.Receipt.newBuilder().withData(purchase.originalJson)
                    .withSignature(purchase.signature).build()
            )
            .withPayload("{\"source\":\"Google Play\"}")
            .build()

        YandexMetrica.reportRevenue(revenue)
    }

    private fun initMainUI() {
        initButtons()
    }

    /**
     * Disconnecting hides the timer and the end button, then sends the stop request after 2 s
     * while the animation plays. Connecting starts the country lookup and marks the animation as
     * finished after 2 s; showConnectUI(true) runs then only if the start result has already
     * arrived.
     */
    private fun showConnectionActions(type: ConnectionProcessType) {
        startConnectionLoadingAnimation(type)
        startTextAnimation(type)

        when (type) {
            ConnectionProcessType.DISCONNECTING -> {
                this.findViewById<OutlineTextView>(R.id.connectedTime).visibility =
                    View.INVISIBLE

                this@ActivityConnectedSuccess.findViewById<ImageView>(R.id.endConnection).visibility =
                    View.INVISIBLE

                Handler().postDelayed({
                    handleDisconnectinoActions()
                }, 2000)
            }

            ConnectionProcessType.CONNECTING -> {
                loadUsersCountry()

                Handler().postDelayed({
                    flagStartConnectionAnimationFinished = true

                    if (flagStartConnectionFinished) {
                        showConnectUI(true)
                    }
                }, 2000)
            }
        }
    }

    /**
     * Either a failed request or an empty server list returns the screen to disconnected.
     */
    private fun loadServers(country: String) {
        request().basicServer?.subscribeBy(
            onError = {
                it.printStackTrace()
                statusConnection = ConnectionStatus.STATUS_DISCONNECTED

                showConnectActions(false)
            },
            onSuccess = {
                if (it.servers.isNotEmpty()) {
                    // Users whose country is "cn" are only given "cn" servers, and always the
                    // first one. If there are none, no connection is attempted and the screen
                    // goes back to disconnected. Other users get the server they picked, or else
                    // the fastest server by ping.
                    when (country) {
                        "cn" -> {
                            val list = mutableListOf<ServerEntity>().apply {
                                it.servers.forEach { server ->
                                    if (server.countryCode == "cn") {
                                        add(server)
                                    }
                                }
                            }

                            if (list.isNotEmpty()) {
                                tryToConnect(list[0])
                            } else {
                                statusConnection = ConnectionStatus.STATUS_DISCONNECTED
                                showConnectActions(false)
                            }
                        }

                        else -> {
                            if (serverEntity == null) {
                                // Pinging happens off the main thread; onPostExecute then connects
                                // to the chosen server.
                                CheckPingAsyncTask().execute(it.servers)
                            } else {
                                serverEntity?.let { entity -> tryToConnect(entity) }
                            }
                        }
                    }
                } else {
                    statusConnection = ConnectionStatus.STATUS_DISCONNECTED
                    showConnectActions(false)
                }

            })
    }

    /**
     * The disconnected layout is applied at once. For connected, it waits for the animation flag.
     * Example: a result at 0.8 s sets flagStartConnectionFinished, and the 2 s animation callback
     * then shows the layout. A result at 3 s finds the animation flag already set and shows it
     * immediately.
     */
    private fun showConnectActions(isConnected: Boolean) {
        if (!isConnected) {
            showConnectUI(isConnected)
        } else {
            flagStartConnectionFinished = true

            if (flagStartConnectionAnimationFinished) {
                showConnectUI(isConnected)
            }
        }
    }


    /**
     * Clearing both flags lets the next attempt start fresh. isActive is set before the timer
     * chain starts, so a disconnected call lets the new chain end on its first tick.
     */
    private fun showConnectUI(isConnected: Boolean) {
        flagStartConnectionFinished = false
        flagStartConnectionAnimationFinished = false
        isActive = isConnected
        startConnectionTimer()

        if (!isConnected) {
            connectionTime = 0
            findViewById<OutlineTextView>(R.id.connectedTime)
                .text = getString(R.string.default_connection_time)
        }

        stopConnectingTextAnimation()
        if (!isConnected) {
            findViewById<OutlineTextView>(R.id.connectedTextView).text =
                getString(R.string.disconnected)

            findViewById<OutlineTextView>(R.id.connectedTime).visibility =
                View.INVISIBLE
            findViewById<ImageView>(R.id.endConnection).visibility =
                View.INVISIBLE

            findViewById<ImageView>(R.id.startConnection).visibility =
                View.VISIBLE
        } else {
            findViewById<OutlineTextView>(R.id.connectedTextView).text =
                getString(R.string.connected)

            findViewById<OutlineTextView>(R.id.connectedTime).visibility =
                View.VISIBLE

            findViewById<ImageView>(R.id.endConnection).visibility =
                View.VISIBLE
            findViewById<ImageView>(R.id.startConnection).visibility =
                View.INVISIBLE

            // Glide loads are skipped once the activity is destroyed.
            if (isAvailable(this)) {
                Glide.with(this).load(R.drawable.con_bg_enabled).into(
                    findViewById<ImageView>(
                        R.id.startConnectionBg2
                    )
                )

                Glide.with(this).load(R.drawable.con_anim_bg_enabled)
                    .into(findViewById<ImageView>(R.id.startConnectionBg))
            }
        }

        this.findViewById<AnimationView>(R.id.startConnectionAnimation).visibility =
            View.INVISIBLE
        this.findViewById<AnimationView>(R.id.startConnectionAnimation).pause()

        this.findViewById<ImageView>(R.id.anim_bg).visibility = View.GONE


        // Each time the connected layout appears for a non-VIP user, the main interstitial is
        // queued.
        if (isConnected && noVip) {
            isNeedMainAdShown = true
            showMainAd()
        }
    }

    /**
     * A null context gives false, and an Application gives true. An activity, including a
     * FragmentActivity, gives true only while it is not destroyed; any other context gives true.
     */
    private fun isAvailable(context: Context?): Boolean {
        if (context == null) {
            return false
        }
        if (context !is Application) {
            if (context is FragmentActivity) {
                return !context.isDestroyed
            }
            if (context is Activity) {
                return !context.isDestroyed
            }
        }
        return true
    }

    /**
     * Both types play the same animation; a disconnect also switches the two background views back
     * to their disabled images.
     */
    private fun startConnectionLoadingAnimation(type: ConnectionProcessType) {
        this.findViewById<ImageView>(R.id.anim_bg).visibility = View.VISIBLE

        this.findViewById<ImageView>(R.id.startConnection).visibility = View.INVISIBLE

        when (type) {
            ConnectionProcessType.CONNECTING, ConnectionProcessType.DISCONNECTING -> {
                if (type == ConnectionProcessType.DISCONNECTING) {
                    Glide.with(this).load(R.drawable.con_bg_disabled).into(
                        findViewById<ImageView>(
                            R.id.startConnectionBg2
                        )
                    )

                    Glide.with(this).load(R.drawable.con_anim_bg_disabled)
                        .into(findViewById<ImageView>(R.id.startConnectionBg))
                }

                findViewById<AnimationView>(R.id.startConnectionAnimation).setGifResource(R.drawable.start_connection_animation)
                findViewById<AnimationView>(R.id.startConnectionAnimation).visibility =
                    View.VISIBLE
                findViewById<AnimationView>(R.id.startConnectionAnimation).play()
            }
        }
    }

    /**
     * Starts the animated dots, and sets the same connecting or disconnecting text on both labels.
     */
    private fun startTextAnimation(type: ConnectionProcessType) {
        findViewById<ImageView>(R.id.connectedTextViewDots).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.connectedTextViewDots)?.background =
            getDrawable(R.drawable.start_connection_text_animation)

        (findViewById<ImageView>(R.id.connectedTextViewDots).background as? AnimationDrawable)?.start()

        findViewById<OutlineTextView>(R.id.connectedTextView).text = when (type) {
            ConnectionProcessType.CONNECTING -> getString(R.string.connecting)
            ConnectionProcessType.DISCONNECTING -> getString(R.string.disconnecting)
        }

        findViewById<OutlineTextView>(R.id.hintConnectedTextView).text = when (type) {
            ConnectionProcessType.CONNECTING -> getString(R.string.connecting)
            ConnectionProcessType.DISCONNECTING -> getString(R.string.disconnecting)
        }
    }

    private fun stopConnectingTextAnimation() {
        findViewById<ImageView>(R.id.connectedTextViewDots).visibility = View.GONE
    }

    /**
     * The title is split at its first space and the part after it becomes the country name; for
     * example, "a b c" becomes "a____b c" and then ["a", "b c"], so "b c" is looked up. A title
     * without any space yields one element, so index 1 throws, and the catch in executeVPN absorbs
     * it.
     */
    private fun showSelectedServer(server: ServerEntity) {
        val parseCountry = server.title.replaceFirst(" ", "____")
        val splitTitles = parseCountry.split("____")
        serverCodeCountry = splitTitles[1].getCodeByCountryName()

        findViewById<AutofitTextView>(R.id.countryServerIndicator).text =
            splitTitles[1].getCodeByCountryName()
    }


    /**
     * Read once when the activity is constructed. It is null when the stored name matches no
     * Paywalls value, and null never equals ALERT.
     */
    val paywallSavedType =
        Paywalls.values()
            .firstOrNull { it.name == SharedSettings.getString("KEY_TYPE_OF_PAYWALL") }


    /**
     * Each call runs on a new thread and is dispatched by action string. Failures are logged; for
     * actions in CONNECTION_INSTANCE_ACTIONS, an UNEXPECTED error result also goes to
     * sendPluginResult, which moves back to the UI thread.
     */
    private fun executeAsync(
        connectionId: String?,
        action: String,
        args: JSONArray
    ) {
        Thread(Runnable {
            try {
                if (OutlinesPlugin.StatusAction.START.`is`(action)) {
                    startReqConnectionId = connectionId
                    startReqConfig = args.getJSONObject(1)

                    prepareAndRunVpnConnection()
                } else if (OutlinesPlugin.StatusAction.STOP.`is`(action)) {
                    stopOmgVpnConnection(connectionId)

                } else if (OutlinesPlugin.StatusAction.IS_REACHABLE.`is`(action)) {
                    // For this action the array holds the host at index 1 and the port at index 2.
                    val serverIsReachable = ShadowsocksConnectivityHelper.isServerReachable(args.getString(1), args.getInt(2))
                    val result = ResultPlugin(ResultPlugin.StatusCodes.OK, serverIsReachable)
                    sendPluginResult(connectionId, action, result)

                } else if (OutlinesPlugin.StatusAction.IS_RUNNING.`is`(action)) {
                    val isConnectionActive =
                        isBoxVPNConnectionActive(connectionId)
                    val result = ResultPlugin(ResultPlugin.StatusCodes.OK, isConnectionActive)
                    sendPluginResult(connectionId, action, result)
                } else if (OutlinesPlugin.StatusAction.INIT_ERROR_REPORTING.`is`(action)) {
                    val apiKey =
                        args.getString(0)
                    LogHandler.initErrorReport(baseContext, apiKey)
                    LOGGER_KEY.fine("SUCCESS")

                } else if (OutlinesPlugin.StatusAction.REPORT_EVENTS.`is`(action)) {
                    val feedback =
                        args.getString(0)
                    LogHandler.sendLogs(feedback)
                    LOGGER_KEY.fine("SUCCESS")

                } else {
                    LOGGER_KEY.severe(
                        String.format(Locale.ROOT, "Unexpected asynchronous action %s", action)
                    )
                }
            } catch (unexpected: Exception) {
                LOGGER_KEY.log(
                    Level.SEVERE,
                    "Unexpected error while executing action.",
                    unexpected
                )
                if (isConnectionInstanceAction(action)) {
                    val result =
                        ResultPlugin(
                            ResultPlugin.StatusCodes.ERROR,
                            OutlinesPlugin.ErrorCode.UNEXPECTED.value
                        )

                    sendPluginResult(connectionId, action, result)
                } else {
                    LOGGER_KEY.fine("ERRRRRRRROR!")
                }
            }
        }).start()
    }

    /**
     * Request code 5 is the server selection: the chosen server is stored, the connection is
     * redone, and non-VIP users are then sent to the subscription screen. Any other code except
     * PREPARE_VPN_REQUEST_CODE is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == 5) {
            if (resultCode == Activity.RESULT_OK) {
                serverEntity =
                    intent?.getSerializableExtra("extra_server") as ServerEntity
                reconnectOnceMore()

                if (noVip) {
                    startActivity(ActivitySubscribing.newIntent(this))
                }
            }
            return
        }

        if (requestCode != PREPARE_VPN_REQUEST_CODE) {
            LOGGER_KEY.warning("Received non-requested activity result.")
            return
        }
        // Denial is reported as a START error. The START branch of sendPluginResult then finds no
        // active connection and treats it like an unreachable server.
        if (resultCode != Activity.RESULT_OK) {
            LOGGER_KEY.severe("Failed to prepare VPN.")

            val result =
                ResultPlugin(
                    ResultPlugin.StatusCodes.ERROR,
                    OutlinesPlugin.ErrorCode.VPN_PERMISSION_NOT_GRANTED.value
                )
            sendPluginResult(
                startReqConnectionId,
                OutlinesPlugin.StatusAction.START.value,
                result
            )
            return
        }

        try {
            startOmgVpnConnection()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * While connected, it starts a disconnect, then after 3 s forces DISCONNECTED and connects
     * again; the 3 s covers the 2 s delay before the stop request. While disconnected, it connects
     * at once. Any other status does nothing.
     */
    private fun reconnectOnceMore() {
        if (statusConnection == ConnectionStatus.STATUS_CONNECTED) {
            handleConnectionActions()

            handler.postDelayed({
                statusConnection = ConnectionStatus.STATUS_DISCONNECTED

                handleConnectionActions()
            }, 3000)
        } else if (statusConnection == ConnectionStatus.STATUS_DISCONNECTED) {
            handleConnectionActions()
        }
    }

    /**
     * VpnService.prepare returns null when permission has already been granted. Otherwise its
     * intent opens the system consent screen, and false tells the caller to wait for
     * onActivityResult.
     */
    private fun prepareVpnService(): Boolean {
        LOGGER_KEY.fine("Preparing VPN.")
        val intent: Intent? = VpnService.prepare(baseContext)
        if (intent != null) {
            // Request the user's permission to start the system VpnService.
            LOGGER_KEY.info("prepare VPN with activity")
            startActivityForResult(intent, PREPARE_VPN_REQUEST_CODE)
            return false
        }

        return true
    }

    private fun checkPurchases() {
        checkPurchases(false)
    }

    /**
     * Reschedules itself every 500 ms while the start counter is at most 1 or the user is VIP.
     * Because countCanShow is never reset, it stops for good after 20 calls in total.
     */
    private fun canShowAdvertisingVideo() {
        countCanShow++

        if ((SharedSettings.getInt("KEY_COUNT_START_APP_TAGGER") <= 1 || !noVip) && countCanShow < 20) {
            handler.postDelayed({ canShowAdvertisingVideo() }, 500)
        }
    }

    /**
     * VIP state turns ads off and hides the banner.
     */
    private fun adWasOffed() {
        SharedSettings.setBoolean("IS_NO_VIP_PREFERECES_KEY", false)
        findViewById<AdView>(R.id.adsBanner).visibility = View.GONE
    }

    private fun adWasOnned() {
        SharedSettings.setBoolean("IS_NO_VIP_PREFERECES_KEY", true)
    }

    /**
     * The billing library needs enablePendingPurchases before build. Once setup reports OK,
     * checkPurchases(true) runs; a lost connection is only logged.
     */
    private fun initPurchases() {
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(purchasesUpdatedListener)
            .build()

        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Log.d("ActivityConnectedTAG", "The billing client is ready. You can query purchases here.")

                    checkPurchases(true)
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.d(
                    "ActivityConnectedTAG",
                    "Try to restart the connection on the next request to Google Play by calling the startConnection() method."
                )
            }
        })
    }

    private var serverCodeCountry: String = ""

    /**
     * Runs on the executeAsync worker or, after permission, on the main thread. Any failure while
     * starting is recorded and shown as the disconnected layout on the UI thread.
     */
    private fun startOmgVpnConnection() {
        LOGGER_KEY.info("Starting VPN connection")

        val service = vpnBoxService
        if (service == null) {
            onVpnOmgServiceNotBound(
                OutlinesPlugin.StatusAction.START,
                startReqConnectionId
            )
            return
        }

        try {
            service.startConnection(startReqConnectionId, startReqConfig)
        } catch (iae: IllegalArgumentException) {
            iae.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(iae)

            runOnUiThread {
                statusConnection = ConnectionStatus.STATUS_DISCONNECTED
                showConnectActions(false)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)

            runOnUiThread {
                statusConnection = ConnectionStatus.STATUS_DISCONNECTED
                showConnectActions(false)
            }
        }
    }

    /**
     * An IllegalStateException from the service is printed and not reported further.
     */
    private fun stopOmgVpnConnection(connectionId: String?) {
        LOGGER_KEY.info("Stopping VPN connection.")
        val service = vpnBoxService
        if (service == null) {
            onVpnOmgServiceNotBound(OutlinesPlugin.StatusAction.STOP, connectionId)
            return
        }
        try {
            service.stopConnection(connectionId)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    /**
     * Sends an UNEXPECTED error result for the action. In sendPluginResult, START then goes to the
     * retry path and STOP to the disconnected layout.
     */
    private fun onVpnOmgServiceNotBound(
        statusAction: OutlinesPlugin.StatusAction,
        connectionId: String?
    ) {
        LOGGER_KEY.severe("VPN service not bound.")
        val result = ResultPlugin(
            ResultPlugin.StatusCodes.ERROR,
            OutlinesPlugin.ErrorCode.UNEXPECTED.value
        )
        sendPluginResult(connectionId, statusAction.value, result)
    }

    /**
     * Returns false when the service is not bound or throws, so callers treat either case as no
     * active connection.
     */
    private fun isBoxVPNConnectionActive(connectionId: String?): Boolean {
        val service =
            vpnBoxService
        if (service == null) {
            onVpnOmgServiceNotBound(
                OutlinesPlugin.StatusAction.IS_RUNNING,
                connectionId
            )
            return false
        }
        return try {
            service.isConnectionActive(connectionId)
        } catch (iae: IllegalArgumentException) {
            iae.printStackTrace()
            false
        } catch (e: Throwable) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
            false
        }
    }

    private fun isConnectionInstanceAction(action: String): Boolean {
        return CONNECTION_INSTANCE_ACTIONS.contains(action)
    }

    /**
     * Shows the premium popup to non-VIP users when the saved paywall is not ALERT, including when
     * none is saved.
     */
    private fun showVIPDialog() {
        if (paywallSavedType != Paywalls.ALERT && noVip)
            showPremiumDialog()
    }


    private val serviceConnectListener =
        object : ServiceConnection {
            override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
                vpnBoxService =
                    (iBinder as VpnOmgService.LocalBinder).service

                // The service can outlive this activity. If the saved connection id is still
                // active, connected status and screen are restored; otherwise the saved server id
                // is cleared to 0.
                if (isBoxVPNConnectionActive(SharedSettings.getString("key_id_connection"))) {
                    statusConnection = ConnectionStatus.STATUS_CONNECTED
                    showConnectUI(true)
                } else {
                    SharedSettings.setInt("key_current_server", 0)
                }
            }

            override fun onServiceDisconnected(componentName: ComponentName) {
                vpnBoxService = null
            }
        }

    /**
     * Drives the animation, the label text and whether showConnectionActions connects or
     * disconnects.
     */
    enum class ConnectionProcessType {
        CONNECTING, DISCONNECTING
    }

    /**
     * An active "premium" entitlement turns ads off, and if an account hold was flagged, it shows
     * the restored dialog and clears both hold flags. Having no entitlement, or an inactive one,
     * turns ads on; isActivityWasStarted also starts the canShowAdvertisingVideo polling.
     */
    fun checkPurchases(isActivityWasStarted: Boolean) {
        Log.d("ActivityConnectedTAG", "checkPurchases")
        Purchases.sharedInstance.getPurchaserInfoWith(NoOpPurchasesErrorHandler) {
            val premium: EntitlementInfo? = it.entitlements.all.get("premium")

            if (premium != null) {
                if (premium.isActive) {
                    adWasOffed()

                    if (SharedSettings.getTryBoolean("ACCOINT_IF_HOLD")) {
                        ifHoldedAccWasRestores()

                        SharedSettings.setBoolean("ACCOINT_IF_HOLD", false)
                        SharedSettings.setBoolean("IF_ACCOUNT_HOLD_SHOW", false)
                    }
                } else {
                    // && binds tighter than ||, so this holds when the entitlement will renew, or
                    // when it will not but a billing issue was detected. The hold dialog then
                    // appears once, until IF_ACCOUNT_HOLD_SHOW is cleared again.
                    if (!premium.willRenew && premium.billingIssueDetectedAt != null
                        || premium.willRenew
                    ) {
                        adWasOnned(isActivityWasStarted)

                        if (!SharedSettings.getTryBoolean("IF_ACCOUNT_HOLD_SHOW")) {
                            SharedSettings.setBoolean("ACCOINT_IF_HOLD", true)
                            SharedSettings.setBoolean("IF_ACCOUNT_HOLD_SHOW", true)

                            ifAccWasBlocked()
                        }
                    } else {
                        // Inactive, not renewing and no billing issue: ads come back and both hold
                        // flags are cleared.
                        adWasOnned(isActivityWasStarted)
                        SharedSettings.setBoolean("ACCOINT_IF_HOLD", false)
                        SharedSettings.setBoolean("IF_ACCOUNT_HOLD_SHOW", false)
                    }
                }
            } else {
                adWasOnned(isActivityWasStarted)
                SharedSettings.setBoolean("ACCOINT_IF_HOLD", false)
                SharedSettings.setBoolean("IF_ACCOUNT_HOLD_SHOW", false)
            }
        }

    }

    /**
     * Dismisses a hold dialog that is still showing before creating a new one; its fix button
     * opens the subscriptions page.
     */
    private fun ifAccWasBlocked() {
        val accWasHolded = this.accWasHolded
        if (accWasHolded != null && accWasHolded.isShowing) {
            accWasHolded.dismiss()
        }

        this.accWasHolded = AlertDialog.Builder(this)
            .setMessage(R.string.on_hold)
            .setPositiveButton(
                R.string.fix,
                DialogInterface.OnClickListener { dialog, which ->
                    openplaystoreLink()
                    dialog.dismiss()
                })
            .setNegativeButton(R.string.hide, AccWasBlockedDismissListener).create()

        if (!isFinishing) {
            this.accWasHolded?.show()
        }
    }

    /**
     * Same replace-then-show pattern as ifAccWasBlocked, for the message that a held account was
     * restored.
     */
    private fun ifHoldedAccWasRestores() {
        val holdedAccWasRestored = this.holdedAccWasRestored
        if (holdedAccWasRestored != null && holdedAccWasRestored.isShowing) {
            holdedAccWasRestored.dismiss()
        }

        this.holdedAccWasRestored = AlertDialog.Builder(this)
            .setMessage(R.string.on_hold_restored)
            .setPositiveButton(R.string.hide, HoldedAccRestoredDismissListener).create()

        if (!isFinishing) {
            this.holdedAccWasRestored?.show()
        }
    }

    /**
     * If no app can handle the subscriptions URL, a toast is shown instead.
     */
    private fun openplaystoreLink() {
        try {
            val i = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/account/subscriptions")
            )
            this.startActivity(i)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                this, "Cant open the browser",
                Toast.LENGTH_SHORT
            ).show()
            e.printStackTrace()
        }
    }

    /**
     * Ads are turned on in either case; the advertising poll starts only for the check made after
     * billing setup.
     */
    private fun adWasOnned(isActivityWasStarted: Boolean) {
        adWasOnned()

        if (isActivityWasStarted) {
            canShowAdvertisingVideo()
        }
    }

    /**
     * A new popup is built on each call. Start opens the subscription screen and closes the popup.
     */
    private fun showPremiumDialog() {
        val dialogBuilder = AlertDialog.Builder(this, R.style.CustomDialogTheme)
        val premiumPopupView =
            LayoutInflater.from(this).inflate(R.layout.premium_popup, null)
        dialogBuilder.setView(premiumPopupView)

        val start = premiumPopupView.findViewById<ImageView>(R.id.start)
        val cancel = premiumPopupView.findViewById<ImageView>(R.id.cancel)
        val rateBg = premiumPopupView.findViewById<ImageView>(R.id.rate_bg)

        Glide.with(this).load(R.drawable.bg_rate).into(rateBg)

        val dialogPremium = dialogBuilder.create()

        start.setOnClickListener {
            startActivity(ActivitySubscribing.newIntent(this))
            dialogPremium.dismiss()
        }

        cancel.setOnClickListener(PremiumDialogDismissListener(dialogPremium))

        if (!isFinishing) {
            dialogPremium.show()
        }
    }

    /**
     * May be called from any thread, and the work runs on the UI thread. A START with an active
     * connection resets the retry state and shows connected; otherwise it marks the main host
     * unreachable and retries executeVPN while currentServer is set. STOP clears the saved id and
     * server. Other actions are only logged.
     */
    fun sendPluginResult(connectionId: String?, action: String, result: ResultPlugin) {
        Log.d(OutlinesPlugin::class.java.name, result.encodedMessage + " " + result.statusCode)

        runOnUiThread {
            when (action) {
                OutlinesPlugin.StatusAction.START.value -> {
                    if (isBoxVPNConnectionActive(connectionId)) {
                        unreachableMainServer = false
                        currentServer = null
                        backupsChecked = 0
                        statusConnection = ConnectionStatus.STATUS_CONNECTED

                        showConnectActions(true)
                    } else {
                        unreachableMainServer = true
                        currentServer?.let {
                            executeVPN(it)
                        }
                    }
                }

                OutlinesPlugin.StatusAction.STOP.value -> {
                    SharedSettings.setString("key_id_connection", "")
                    SharedSettings.setInt("key_current_server", 0)
                    statusConnection = ConnectionStatus.STATUS_DISCONNECTED

                    showConnectActions(false)
                }
            }
        }

    }

    /**
     * Tapping star N fills stars 2 to N and empties the rest. Rate opens the store app by market
     * URI and falls back to the web page if no app handles it.
     */
    private fun showRateUsDialog() {
        val dialogBuilderRate = AlertDialog.Builder(this, R.style.CustomDialogTheme)

        val rateUsPopupView =
            LayoutInflater.from(this).inflate(R.layout.rate_popup, null)
        dialogBuilderRate.setView(rateUsPopupView)
        val star1 = rateUsPopupView.findViewById<ImageView>(R.id.star_1)
        val star2 = rateUsPopupView.findViewById<ImageView>(R.id.star_2)
        val star3 = rateUsPopupView.findViewById<ImageView>(R.id.star_3)
        val star4 = rateUsPopupView.findViewById<ImageView>(R.id.star_4)
        val star5 = rateUsPopupView.findViewById<ImageView>(R.id.star_5)
        val rate = rateUsPopupView.findViewById<ImageView>(R.id.rate)
        val cancel = rateUsPopupView.findViewById<ImageView>(R.id.cancel)
        val rateBg = rateUsPopupView.findViewById<ImageView>(R.id.rate_bg)

        Glide.with(this).load(R.drawable.bg_rate).into(rateBg)

        star1.setOnClickListener(RateUsStarClickListener(this, star2, star3, star4, star5))

        star2.setOnClickListener {
            Glide.with(this).load(R.drawable.ic_star_on).into(star2)
            Glide.with(this).load(R.drawable.ic_star_off).into(star3)
            Glide.with(this).load(R.drawable.ic_star_off).into(star4)
            Glide.with(this).load(R.drawable.ic_star_off).into(star5)
        }

        star3.setOnClickListener {
            Glide.with(this).load(R.drawable.ic_star_on).into(star2)
            Glide.with(this).load(R.drawable.ic_star_on).into(star3)
            Glide.with(this).load(R.drawable.ic_star_off).into(star4)
            Glide.with(this).load(R.drawable.ic_star_off).into(star5)
        }

        star4.setOnClickListener {
            Glide.with(this).load(R.drawable.ic_star_on).into(star2)
            Glide.with(this).load(R.drawable.ic_star_on).into(star3)
            Glide.with(this).load(R.drawable.ic_star_on).into(star4)
            Glide.with(this).load(R.drawable.ic_star_off).into(star5)
        }

        star5.setOnClickListener {
            Glide.with(this).load(R.drawable.ic_star_on).into(star2)
            Glide.with(this).load(R.drawable.ic_star_on).into(star3)
            Glide.with(this).load(R.drawable.ic_star_on).into(star4)
            Glide.with(this).load(R.drawable.ic_star_on).into(star5)
        }

        val dialogRateUs = dialogBuilderRate.create()

        rate.setOnClickListener {
            val uri: Uri = Uri.parse("market://details?id=" + this.packageName)
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)

            try {
                startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + this.packageName)
                    )
                )
            }
            dialogRateUs.dismiss()
        }

        cancel.setOnClickListener(RateUsDialogDismissListener(dialogRateUs))

        if (!isFinishing) {
            dialogRateUs.show()
        }
    }

    /**
     * Turns each service broadcast into a ResultPlugin. A status change without a valid payload is
     * dropped, and a missing action becomes an empty string, which matches neither START nor STOP.
     */
    private inner class VpnBoxBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val connectionId: String? =
                intent.getStringExtra(OutlinesPlugin.IntentExtra.CONNECTION_ID.value)
            val errorCode = intent.getIntExtra(
                OutlinesPlugin.IntentExtra.ERROR_CODE.value,
                OutlinesPlugin.ErrorCode.UNEXPECTED.value
            )
            LOGGER_KEY.fine(
                String.format(
                    Locale.ROOT,
                    "Service broadcast: %s, %s, %d",
                    action,
                    connectionId, errorCode
                )
            )
            var result: ResultPlugin
            if (errorCode == OutlinesPlugin.ErrorCode.NO_ERROR.value) {
                if (OutlinesPlugin.StatusAction.ON_STATUS_CHANGE.`is`(action)) {
                    val status = intent.getIntExtra(
                        OutlinesPlugin.IntentExtra.PAYLOAD.value,
                        OutlinesPlugin.ConnectionStatus.INVALID.value
                    )
                    if (status == OutlinesPlugin.ConnectionStatus.INVALID.value
                    ) {
                        LOGGER_KEY.warning("Failed to retrieve connection status.")
                        return
                    }

                    result =
                        ResultPlugin(
                            ResultPlugin.StatusCodes.OK,
                            status
                        )
                } else {
                    result = ResultPlugin(ResultPlugin.StatusCodes.OK)
                }
            } else {
                result = ResultPlugin(ResultPlugin.StatusCodes.ERROR, errorCode)
            }
            sendPluginResult(connectionId, action ?: "", result)
        }
    }

    /**
     * Request code used for the system VPN consent screen and checked in onActivityResult.
     */
    private val PREPARE_VPN_REQUEST_CODE = 100

    /**
     * Chooses the lowest-ping server, skipping the user's own country and "cn". For example, pings
     * of 120, 45 and 80 select the 45 one. If every server is skipped, the first server in the
     * list is used; loadServers runs this task only on a non-empty list.
     */
    private inner class CheckPingAsyncTask :
        AsyncTask<List<ServerEntity>, Void, ServerEntity>() {
        override fun doInBackground(vararg param: List<ServerEntity>): ServerEntity {
            var fastServer = param[0][0]
            var ping = Double.MAX_VALUE

            param[0].forEach {
                if (myCountry != it.countryCode && it.countryCode != "cn") {
                    val currentPing = PingHelper.getPingByServer(it)
                    if (currentPing < ping) {
                        ping = currentPing
                        fastServer = it
                    }
                }
            }

            return fastServer
        }

        override fun onPostExecute(server: ServerEntity) {
            tryToConnect(server)
        }
    }
}
