/*
 * Builds its whole view in code as a bare ProgressBar, so it needs no layout. The show and hide
 * functions in ProgressExtensions put it on screen and take it off.
 */
package omg.vpn.free.proxy.util

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment

/**
 * A dialog with a spinning progress indicator, shown while a screen loads its data.
 */
class CustomProgressDialog : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ProgressBar(inflater.context)
}
