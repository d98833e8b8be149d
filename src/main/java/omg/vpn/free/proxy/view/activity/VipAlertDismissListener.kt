/*
 * Shared, stateless dialog button handler that dismisses its dialog whichever button was pressed.
 */
package omg.vpn.free.proxy.view.activity

import android.content.DialogInterface

internal object VipAlertDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }
}
