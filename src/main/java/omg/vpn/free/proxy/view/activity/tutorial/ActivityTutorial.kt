/*
 * Shows the tutorial layout. When the next button is pressed, it reads the paywall type kept under
 * the splash screen's key, opens the matching screen and finishes itself.
 */
package omg.vpn.free.proxy.view.activity.tutorial

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import kotlinx.android.synthetic.main.activity_tutorial.*
import omg.vpn.free.proxy.R
import omg.vpn.free.proxy.util.sharedpr.SharedSettings
import omg.vpn.free.proxy.view.activity.ActivityMain
import omg.vpn.free.proxy.view.activity.ActivitySplashWithAnimation
import omg.vpn.free.proxy.view.activity.ActivityTwoStart
import omg.vpn.free.proxy.view.views.StatusBar

/**
 * The first-run screen. It continues to the paywall of the stored type: the grey one for GREY,
 * the white one otherwise.
 */
class ActivityTutorial : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)
        StatusBar.setStatusBarBackground(this)

        tutorialNext.setOnClickListener {
            val paywall = SharedSettings.getString(ActivitySplashWithAnimation.KEY_TYPE_OF_PAYWALL)
            // The stored value is compared with the enum's name exactly and case-sensitively, so a
            // stored "grey" still leads to ActivityMain.
            val next = if (paywall == ActivitySplashWithAnimation.Paywalls.GREY.name) {
                ActivityTwoStart::class.java
            } else {
                ActivityMain::class.java
            }
            startActivity(Intent(this, next))
            // finish() removes the tutorial from the back stack, so pressing back on the next
            // screen does not return here.
            finish()
        }
    }
}
