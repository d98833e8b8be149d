/*
 * Stand-in for the native tunnel engine (tun2socks) that would carry the device's packets from the
 * VPN interface through the Shadowsocks server. No registry serves it. This one takes the
 * interface as the host gives it (none under Robolectric) and the server's config, and holds a
 * protected connection to the server open while the tunnel runs.
 */
package tun2socks

import android.os.ParcelFileDescriptor
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

class Tunnel internal constructor(private val socket: Socket) {

    val isConnected: Boolean
        get() = socket.isConnected && !socket.isClosed

    fun disconnect() {
        socket.close()
    }
}

object Tun2socks {

    /**
     * Connects to the server; throws IOException when it does not answer.
     */
    @Throws(IOException::class)
    fun connectShadowsocksTunnel(
        tunInterface: ParcelFileDescriptor?,
        host: String,
        port: Int,
        password: String,
        cipher: String,
        protect: (Socket) -> Boolean
    ): Tunnel {
        // tunInterface, password and cipher go unused: no packets are read, and nothing is
        // encrypted or sent over the socket.
        val socket = Socket()
        protect(socket)
        socket.connect(InetSocketAddress(host, port), 5000)
        socket.keepAlive = true
        return Tunnel(socket)
    }
}
