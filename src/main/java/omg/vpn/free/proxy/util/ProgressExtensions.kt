/*
 * Top-level show and hide functions for the single loading dialog held in Progress.progressDialog,
 * which both share. Calling hide when no dialog was ever shown does nothing, because the call on
 * the reference is null-safe.
 */
package omg.vpn.free.proxy.util

import androidx.appcompat.app.AppCompatActivity

fun show(activity: AppCompatActivity) {
    // Dismisses any earlier dialog first so at most one stays on screen.
    hide(activity)
    Progress.progressDialog = CustomProgressDialog()
    Progress.progressDialog?.show(
        activity.supportFragmentManager,
        CustomProgressDialog::class.java.simpleName)

}

fun hide(activity: AppCompatActivity) {
    try{
        // Exceptions from dismiss are printed, not rethrown, and the reference is left as it was.
        Progress.progressDialog?.dismiss()
    }catch (e:Exception){
        e.printStackTrace()
    }

}
