/*
 * The list of servers that one API response carries.
 */
package omg.vpn.free.proxy.model.serversentity

data class ServersList(val servers: List<ServerEntity>)
