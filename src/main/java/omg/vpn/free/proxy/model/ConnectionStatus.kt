/*
 * The three states of a VPN connection: connected, disconnected, or on its way to connected.
 */
package omg.vpn.free.proxy.model

enum class ConnectionStatus {
    STATUS_CONNECTED, STATUS_DISCONNECTED, CONNECTING
}
