/*
 * Checks a server only by opening a plain TCP socket to it and closing it again, waiting up to
 * three seconds. A refused connection, a timeout and an unresolvable host all count as
 * unreachable.
 */
package omg.vpn.free.proxy.shadowsocks

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

object ShadowsocksConnectivityHelper {

    private const val TIMEOUT_MS = 3000

    /**
     * True when the server accepts a TCP connection on its port.
     */
    fun isServerReachable(host: String, port: Int): Boolean =
        try {
            Socket().use { it.connect(InetSocketAddress(host, port), TIMEOUT_MS) }
            true
        } catch (e: IOException) {
            false
        }
}
