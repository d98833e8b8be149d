/*
 * Click handler that has Glide, scoped to the activity's lifecycle, load the ic_star_off drawable
 * into four star ImageViews. The first star is never touched. Each load runs asynchronously, so
 * the images change once Glide finishes.
 */
package omg.vpn.free.proxy.view.activity

import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import omg.vpn.free.proxy.R

// Resets stars 2 to 5 to the "off" image
internal class RateUsStarClickListener(
    private val activity: ActivityConnectedSuccess,
    private val star2: ImageView,
    private val star3: ImageView,
    private val star4: ImageView,
    private val star5: ImageView,
) :
    View.OnClickListener {
    /**
     * The clicked view is ignored. The same four stars are reset whichever view this listener is
     * attached to.
     */
    override fun onClick(view: View?) {

        Glide.with(activity).load(R.drawable.ic_star_off).into(star2)
        Glide.with(activity).load(R.drawable.ic_star_off).into(star3)
        Glide.with(activity).load(R.drawable.ic_star_off).into(star4)
        Glide.with(activity).load(R.drawable.ic_star_off).into(star5)
    }
}
