/*
 * Is told which server a VIP user picked in ServerMainAdapter's list.
 */
package omg.vpn.free.proxy.server.adapter

import omg.vpn.free.proxy.model.serversentity.ServerEntity

interface ClickCallback {
    fun click(server: ServerEntity)
}
