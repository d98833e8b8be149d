/*
 * Holds at most one tunnel, together with its VPN interface and the id it was started for.
 * startConnection, stopConnection and isConnectionActive are synchronized on the service, so only
 * one of them reads or replaces this state at a time. Every path that ends a connection goes
 * through tearDown, which clears all three fields. As a result, isConnectionActive is false after
 * a stop, after a start that fails past the config check, and after destruction.
 */
package omg.vpn.free.proxy.vpn

import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.IBinder
import android.os.ParcelFileDescriptor
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.net.InetAddress
import omg.vpn.free.proxy.OutlinesPlugin
import omg.vpn.free.proxy.constants.LOGGER_KEY
import omg.vpn.free.proxy.shadowsocks.ShadowsocksConnectivityHelper
import org.json.JSONObject
import tun2socks.Tun2socks
import tun2socks.Tunnel

/**
 * Runs one Shadowsocks VPN connection at a time and reports each START and STOP through a local
 * broadcast carrying the connection id and an error code.
 */
class VpnOmgService : VpnService() {

    /**
     * Handed to binders inside the process, so screens call the service's methods directly rather
     * than sending intents.
     */
    inner class LocalBinder : Binder() {
        val service: VpnOmgService
            get() = this@VpnOmgService
    }

    private val binder = LocalBinder()
    private var activeConnectionId: String? = null
    private var vpnInterface: ParcelFileDescriptor? = null
    private var tunnel: Tunnel? = null

    /**
     * The system binds with VpnService.SERVICE_INTERFACE and needs the platform's binder to manage
     * the VPN. Every other bind gets LocalBinder.
     */
    override fun onBind(intent: Intent): IBinder? =
        if (SERVICE_INTERFACE == intent.action) super.onBind(intent) else binder

    /**
     * The config holds host, port, password and method. A config that lacks one throws
     * IllegalArgumentException; a server that does not answer is reported as SERVER_UNREACHABLE.
     */
    @Synchronized
    fun startConnection(connectionId: String?, config: JSONObject?) {
        // Missing keys read as empty text or as port -1, and a null config reads the same way, so
        // any such config fails the require below.
        val host = config?.optString("host").orEmpty()
        val port = config?.optInt("port", -1) ?: -1
        val password = config?.optString("password").orEmpty()
        val method = config?.optString("method").orEmpty()
        // Checked before tearDown, so an illegal config throws and leaves the current connection
        // running.
        require(connectionId != null && host.isNotEmpty() && port in 1..65535
                && password.isNotEmpty() && method.isNotEmpty()) { "Illegal server configuration" }

        // The old connection ends before the reachability check, so a start for an unreachable
        // server still stops the connection that was running.
        tearDown()
        // The socket check can take up to three seconds on the calling thread, and the service's
        // lock stays held meanwhile.
        if (!ShadowsocksConnectivityHelper.isServerReachable(host, port)) {
            broadcast(OutlinesPlugin.StatusAction.START, connectionId, OutlinesPlugin.ErrorCode.SERVER_UNREACHABLE)
            return
        }

        vpnInterface = Builder()
            .setSession(host)
            .addAddress(InetAddress.getByName("10.111.222.1"), 24)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .establish()
        // The callback protects each socket the tunnel opens, which keeps the tunnel's own traffic
        // to the server out of the VPN instead of looping back into the interface.
        tunnel = Tun2socks.connectShadowsocksTunnel(vpnInterface, host, port, password, method) { protect(it) }
        // The id is recorded only once the tunnel exists, so isConnectionActive never matches an
        // id whose start threw or failed.
        activeConnectionId = connectionId
        // Started as well as bound, so the connection outlives the screen that asked for it.
        startService(Intent(this, VpnOmgService::class.java))
        LOGGER_KEY.info("VPN connected to $host:$port")
        broadcast(OutlinesPlugin.StatusAction.START, connectionId, OutlinesPlugin.ErrorCode.NO_ERROR)
    }

    /**
     * Always broadcasts STOP with NO_ERROR for the given id, whether or not it was the active one.
     * stopSelf ends only the started state, so a bound client keeps the service alive.
     */
    @Synchronized
    fun stopConnection(connectionId: String?) {
        tearDown()
        stopSelf()
        broadcast(OutlinesPlugin.StatusAction.STOP, connectionId, OutlinesPlugin.ErrorCode.NO_ERROR)
    }

    /**
     * A null id always gives false. A true result needs both the same id as the last successful
     * start and a tunnel that reports itself connected.
     */
    @Synchronized
    fun isConnectionActive(connectionId: String?): Boolean =
        connectionId != null && connectionId == activeConnectionId && tunnel?.isConnected == true

    override fun onDestroy() {
        // Covers the case where the system destroys the service without a stop: the tunnel and
        // interface are still closed.
        tearDown()
        super.onDestroy()
    }

    private fun tearDown() {
        // Each field is nulled right after it is closed, so a repeated tearDown does nothing.
        tunnel?.disconnect()
        tunnel = null
        vpnInterface?.close()
        vpnInterface = null
        activeConnectionId = null
    }

    private fun broadcast(
        action: OutlinesPlugin.StatusAction,
        connectionId: String?,
        errorCode: OutlinesPlugin.ErrorCode
    ) {
        // Local broadcasts stay inside the app's process. The error code travels as its Int value,
        // so receivers read it with getIntExtra.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent(action.value)
                .putExtra(OutlinesPlugin.IntentExtra.CONNECTION_ID.value, connectionId)
                .putExtra(OutlinesPlugin.IntentExtra.ERROR_CODE.value, errorCode.value)
        )
    }
}
