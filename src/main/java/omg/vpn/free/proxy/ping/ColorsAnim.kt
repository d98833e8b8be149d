/*
 * Holds six string fragments, a through f, which Transporter joins in that order to form its
 * default API address; d and e are stored reversed.
 */
package omg.vpn.free.proxy.ping

import android.annotation.SuppressLint

class ColorsAnim {

    @SuppressLint("ResourceType")
    val a: String = "htt"

    @SuppressLint("ResourceType")
    val b: String = "ps:/"

    @SuppressLint("ResourceType")
    val c: String = "/serv"

    @SuppressLint("ResourceType")
    val d: String = "re".reversed()

    @SuppressLint("ResourceType")
    val e: String = ".s".reversed()

    @SuppressLint("ResourceType")
    val f: String = "example"

}
