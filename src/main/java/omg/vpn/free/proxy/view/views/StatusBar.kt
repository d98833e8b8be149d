/*
 * Colours the status bar of the one activity passed in. Each screen calls it from its own
 * onCreate, as ActivityTutorial does.
 */
package omg.vpn.free.proxy.view.views

import android.app.Activity
import androidx.core.content.ContextCompat
import omg.vpn.free.proxy.R

object StatusBar {

    /**
     * Paints the status bar in the app's background colour.
     */
    fun setStatusBarBackground(activity: Activity) {
        activity.window.statusBarColor = ContextCompat.getColor(activity, R.color.status_bar)
    }
}
