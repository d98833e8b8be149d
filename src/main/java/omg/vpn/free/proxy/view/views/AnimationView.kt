/*
 * Hands GIF loading to Glide and controls playback through the drawable that Glide sets. play and
 * pause do nothing while there is no drawable or the drawable is not Animatable.
 */
package omg.vpn.free.proxy.view.views

import android.content.Context
import android.graphics.drawable.Animatable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide

/**
 * Plays an animated GIF from the resources.
 */
class AnimationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    fun setGifResource(resourceId: Int) {
        Glide.with(this).asGif().load(resourceId).into(this)
    }

    fun play() {
        (drawable as? Animatable)?.start()
    }

    fun pause() {
        (drawable as? Animatable)?.stop()
    }
}
