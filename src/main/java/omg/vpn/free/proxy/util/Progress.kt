/*
 * Holds one process-wide, nullable CustomProgressDialog slot that any caller can set, read or
 * clear.
 */
package omg.vpn.free.proxy.util

object Progress {
    var progressDialog : CustomProgressDialog? = null
}
