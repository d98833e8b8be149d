/*
 * Shorthand that hands back the Requester.INSTANCE singleton to any caller.
 */
package omg.vpn.free.proxy.util

import omg.vpn.free.proxy.server.Requester

fun request(): Requester = Requester.INSTANCE
