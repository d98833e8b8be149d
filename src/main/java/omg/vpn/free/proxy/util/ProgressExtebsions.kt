package omg.vpn.free.proxy.util

import androidx.appcompat.app.AppCompatActivity

fun AppCompatActivity.show() {
    // Dismisses any earlier dialog first so at most one stays on screen.
    hide()
    Progress.dialogProgressProgressDialog = CustomProgressDialog()
    Progress.dialogProgressProgressDialog?.show(
        supportFragmentManager,
        CustomProgressDialog::class.java.simpleName)

}

fun AppCompatActivity.hide() {
    try{
        // Exceptions from dismiss are printed, not rethrown, and the reference is left as it was.
        Progress.dialogProgressProgressDialog?.dismiss()
    }catch (e:Exception){
        e.printStackTrace()
    }

}
