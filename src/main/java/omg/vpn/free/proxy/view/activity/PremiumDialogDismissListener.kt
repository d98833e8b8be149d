/*
 * View click listener bound to one AlertDialog. Any click on the view it is set on dismisses that
 * dialog.
 */
package omg.vpn.free.proxy.view.activity

import android.view.View
import androidx.appcompat.app.AlertDialog

internal class PremiumDialogDismissListener(
    private val dialog: AlertDialog,
) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.dismiss()
    }
}
