/*
 * Dismiss listener that ignores the event, so one shared instance can be attached to any dialog.
 */
package omg.vpn.free.proxy.view.activity

import android.content.DialogInterface

internal object NoOpDismissListener : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
    }
}
