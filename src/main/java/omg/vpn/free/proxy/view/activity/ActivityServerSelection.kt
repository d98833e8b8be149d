/*
 * Shows a list of VPN servers and returns the one the user picks to the calling screen. The user
 * can tap a row or choose the first entry of the loaded list. onCreate creates the per-row ping
 * helper before the recycler so the adapter receives it. It then loads either the basic or the
 * premium list, depending on the intent flag. The first selection starts a second helper that
 * pings the selected server's ip every second through mHandler and writes the result into
 * serverPing. Both helpers and any pending mHandler callbacks are stopped in onDestroy.
 */
package omg.vpn.free.proxy.view.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide

import io.reactivex.rxkotlin.subscribeBy

import java.io.Serializable
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_server_selection.*

import omg.vpn.free.proxy.R
import omg.vpn.free.proxy.model.serversentity.ServerEntity
import omg.vpn.free.proxy.ping.PingCheckHelper
import omg.vpn.free.proxy.server.adapter.ClickCallback
import omg.vpn.free.proxy.server.adapter.ServerMainAdapter
import omg.vpn.free.proxy.util.hide
import omg.vpn.free.proxy.util.request
import omg.vpn.free.proxy.util.show
import omg.vpn.free.proxy.util.sharedpr.SharedSettings
import omg.vpn.free.proxy.view.views.CustomCheck
import omg.vpn.free.proxy.view.views.StatusBar

class ActivityServerSelection : AppCompatActivity() {

    private var mPingCheckHelper: PingCheckHelper<Activity>? = null
    private var serversPingCheckHelper: PingCheckHelper<ServerMainAdapter.ServerViewHolder>? = null
    private val mHandler = Handler()
    /**
     * Has no backing field, so each access reads the stored flag again; setupRecycler reads it
     * once per visibility check.
     */
    private val noVip: Boolean
        get() {
            return SharedSettings.getBoolean("IS_NO_VIP_PREFERECES_KEY")
        }
    /**
     * Stays empty until showSelectedServ runs; each one-second tick of updatePing reads whatever
     * value it holds at that moment.
     */
    private var selectedServerUrl: String = ""
    /**
     * Replaced on every successful load by initSelectedServ; showOptimalServ simply takes index 0
     * of it.
     */
    private var serversList: List<ServerEntity> = emptyList()
    /**
     * A row click unchecks the optimal switch before returning that server, so only one kind of
     * choice appears selected.
     */
    private val mAdapterServer = ServerMainAdapter(object : ClickCallback {
        override fun click(server: ServerEntity) {
                val selectOptimalServer = findViewById<CustomCheck>(R.id.selectOptimalServer)
                selectOptimalServer.isChecked = false
                prepareCloseData(server)
        }
    }) {
        // The adapter's second callback opens the subscribing screen with SUBSCRIBE_REQUEST_CODE,
        // so its answer reaches onActivityResult.
        startActivityForResult(Intent(this@ActivityServerSelection, ActivitySubscribing::class.java), SUBSCRIBE_REQUEST_CODE)
    }


    companion object {
        const val CLOSE_TAG = "close"
        /**
         * Shared by the trial button and the adapter callback, so both are handled by the same
         * branch in onActivityResult.
         */
        const val SUBSCRIBE_REQUEST_CODE = 10

        /**
         * The flag travels as "extra_not_premium", which initData reads to choose between the
         * basic and premium lists.
         */
        fun newIntent(context: Context, notPremium: Boolean): Intent {
            val intent = Intent(context, ActivityServerSelection::class.java)
            intent.putExtra("extra_not_premium", notPremium)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server_selection)
        StatusBar.setStatusBarBackground(this)
        // Must run before setupRecycler, which passes serversPingCheckHelper to the adapter;
        // calling it later would hand the adapter null.
        setupPingChecker()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setupRecycler()
        // Paired with hide(this), which initData calls in both the success and the error branch of
        // the request.
        show(this)
        initData()
        initClickAndServerListeners()
        initUi()
    }

    private fun initUi() {
        Glide.with(this).load(R.drawable.bg).into(bg)
        Glide.with(this).load(R.drawable.free).into(free_frame)
        Glide.with(this).load(R.drawable.servers_item_bg).into(freeServerItemBg)
        Glide.with(this).load(R.drawable.con_anim_bg_disabled).into(bg2)
        // fromHtml turns the link markup into spans, and LinkMovementMethod below makes those
        // spans react to taps.
        privacyPolicyLink.text = Html.fromHtml(getString(R.string.privacy_policy_link))
        privacyPolicyLink.setLinkTextColor(resources.getColor(android.R.color.black))
        privacyPolicyLink.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The queue is cleared before the helper's thread quits, so no pending server pings are
        // delivered after this. The selected server's helper and its repeating pings end too.
        serversPingCheckHelper?.clearRequestQueue()
        serversPingCheckHelper?.quit()
        mPingCheckHelper?.quit()
        mHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Shows the server whose id matches "key_current_server"; if none matches, nothing is shown
     * and the selection ping does not start yet.
     */
    private fun initSelectedServ(loadedServers: List<ServerEntity>) {
        serversList = loadedServers
        loadedServers.firstOrNull {
            it.id == SharedSettings.getInt("key_current_server")
        }?.let {
            showSelectedServ(it)
        }
    }

    private fun initSettingsPing() {
        // Created only once, on the first selection, from showSelectedServ.
        val checkHelper = PingCheckHelper<Activity>(mHandler,
                2000L,
                2L)
        checkHelper.setPingCheckListener(createCheckingPingListener())
        checkHelper.start()
        checkHelper.looper
        updatePing(checkHelper)
        mPingCheckHelper = checkHelper
    }

    private fun initData() {
        // A missing extra or a null intent counts as true, so the basic list is loaded by default.
        val isFreeServerProvided = intent?.getBooleanExtra("extra_not_premium",
                true) ?: true

        if (isFreeServerProvided) {
            mAdapterServer.setVip(false)
            request().basicServer
                    ?.subscribeBy(
                            onError = {
                                hide(this)
                            },
                            onSuccess = {
                                mAdapterServer.setAllServers(it.servers)
                                initSelectedServ(it.servers)
                                serversList.firstOrNull()?.let { showSelectedServ(it) }
                                selectOptimalServer.setOnCheckedChangeListener(null)
                                selectOptimalServer.isChecked = true
                                initOptimalServListener()
                                hide(this)
                            }
                    )
        } else {
            // Unlike the basic branch, the premium branch does not preselect the first server or
            // check the optimal switch.
            mAdapterServer.setVip(true)

            request().premiumSever
                    ?.subscribeBy(
                            onError = {
                                hide(this)
                            },
                            onSuccess = {
                                mAdapterServer.setAllServers(it.servers)
                                initSelectedServ(it.servers)
                                hide(this)
                            }
                    )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Closes only when the subscribing screen returned data whose close extra is true; a
        // missing intent or extra keeps this screen open.
        if (requestCode == SUBSCRIBE_REQUEST_CODE && data != null) {
            val isClose = data.getBooleanExtra(CLOSE_TAG, false)

            if (isClose) {
                finish()
            }
        }
    }

    /**
     * The result is set at once, but finish runs 500 ms later via mHandler; if the activity is
     * destroyed first, onDestroy removes that pending callback.
     */
    private fun prepareCloseData(server: ServerEntity) {
        val data = Intent()
        showSelectedServ(server)
        data.putExtra("extra_server", server as Serializable)
        setResult(Activity.RESULT_OK, data)

        mHandler.postDelayed(
                {
                    finish()
                },
                500
        )
    }

    private fun showSelectedServ(server: ServerEntity) {
        // The first ping is queued only after a one-second delay, so selectedServerUrl is already
        // assigned by the time it is read. One helper serves every selection, as its repeating
        // ping reads the current selectedServerUrl.
        if (mPingCheckHelper == null) initSettingsPing()
        selectedServerUrl = server.ip
    }

    /**
     * Each run posts the next one, so a ping is queued every second until onDestroy clears
     * mHandler's callbacks.
     */
    private fun updatePing(checkHelper: PingCheckHelper<Activity>) {
        mHandler.postDelayed({
            checkHelper.queuePing(this, selectedServerUrl)
            updatePing(checkHelper)
        }, TimeUnit.SECONDS.toMillis(1))
    }

    private fun createCheckingPingListener()
            : PingCheckHelper.PingCheckListener<Activity> {

        return object : PingCheckHelper.PingCheckListener<Activity> {
            /**
             * The ping string is inserted into the ping_ms resource text by showServerPing.
             */
            override fun onPingChecked(target: Activity, ping: String) {
                showServerPing(ping)
            }

        }


    }

    private fun initClickAndServerListeners() {
        // Tapping the title only checks the switch and clears the row choice; unlike
        // selectFastestServer, it does not return a server.
        selectOptimalServerTitle.setOnClickListener {
            mAdapterServer.uncheckCheckedServer()
            selectOptimalServer.isChecked = true
        }
        initOptimalServListener()

        setButtonClose()
    }

    private fun setupPingChecker() {
        // The Handler is created during onCreate, so it is bound to the main thread's looper.
        serversPingCheckHelper = PingCheckHelper(Handler())
        serversPingCheckHelper?.setPingCheckListener(createPingCheckerListener())
        serversPingCheckHelper?.start()
        serversPingCheckHelper?.looper
    }

    private fun createPingCheckerListener():
            PingCheckHelper.PingCheckListener<ServerMainAdapter.ServerViewHolder> {
        return object : PingCheckHelper.PingCheckListener<ServerMainAdapter.ServerViewHolder> {
            override fun onPingChecked(target: ServerMainAdapter.ServerViewHolder, ping: String) {
                // Each result goes to the view holder that requested it, so the ping appears in
                // that row.
                target.bindPing(ping)
            }
        }
    }

    private fun setupRecycler() {
        // Each promo view below is visible only while the no-VIP flag is true; otherwise it is
        // GONE.
        free_frame.visibility = if (noVip) View.VISIBLE else View.GONE
        trial.visibility = if (noVip) View.VISIBLE else View.GONE

        privacyPolicyLink.visibility = if (noVip) View.VISIBLE else View.GONE
        policy.visibility = if (noVip) View.VISIBLE else View.GONE

        trial.setOnClickListener {
            startActivityForResult(Intent(this, ActivitySubscribing::class.java), SUBSCRIBE_REQUEST_CODE)
        }

        accept_text.visibility = if (noVip) View.VISIBLE else View.GONE
        trial.visibility = if (noVip) View.VISIBLE else View.GONE

        free_frame.visibility = if (!noVip) View.GONE else View.VISIBLE

        serversView.setHasFixedSize(true)
        serversView.layoutManager = LinearLayoutManager(this)
        serversView.adapter = mAdapterServer
        // Rows queue their own pings through this helper, and the results come back through
        // createPingCheckerListener.
        mAdapterServer.setmPingChecker(serversPingCheckHelper)
    }

    private fun showOptimalServ(isOptimal: Boolean) {
        if (isOptimal) {
            try {
                // On an empty list this throws, and the catch shows the empty-servers toast
                // instead of returning a result.
                val fastestServer = serversList[0]
                prepareCloseData(fastestServer)
                showSelectedServ(fastestServer)
            } catch (e: Exception) {
                Toast.makeText(this, R.string.empty_servers_warning, Toast.LENGTH_LONG).show()
            }
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun setButtonClose() {
        back_btn.setOnClickListener {
            onBackPressed()
        }
        close.setOnClickListener {
            onBackPressed()
        }
    }

    private fun initOptimalServListener() {
        fastest_server_root.setOnClickListener { selectFastestServer() }
        selectOptimalServer.setOnClickListener { selectFastestServer() }
    }

    /**
     * Called from both the fastest-server row and the switch, so both return the first server of
     * serversList.
     */
    private fun selectFastestServer() {
        mAdapterServer.uncheckCheckedServer()
        selectOptimalServer.isChecked = true
        showOptimalServ(true)
    }

    private fun showServerPing(ping: String) {
        serverPing.text = getString(R.string.ping_ms, ping)
    }
}
