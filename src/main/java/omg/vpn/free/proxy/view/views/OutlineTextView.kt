/*
 * Draws the text twice each frame. First the layout alone is drawn with a black stroke, shifted by
 * the padding. Then TextView draws its normal fill on top, which leaves the stroke visible only
 * around the letter edges.
 */
package omg.vpn.free.proxy.view.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Text drawn with a dark outline around each letter, so it reads on any background.
 */
class OutlineTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    override fun onDraw(canvas: Canvas) {
        val textLayout = layout
        // The layout is null until the view has been measured, and then only the plain text is
        // drawn.
        if (textLayout != null) {
            canvas.save()
            canvas.translate(totalPaddingLeft.toFloat(), totalPaddingTop.toFloat())
            paint.style = Paint.Style.STROKE
            // The width is in dp: 2 times the density, so 6 pixels on a density-3 screen.
            paint.strokeWidth = OUTLINE_WIDTH * resources.displayMetrics.density
            paint.color = Color.BLACK
            textLayout.draw(canvas)
            // This is the paint TextView itself draws with, so the style goes back to FILL before
            // super.onDraw. Otherwise the fill pass would also come out stroked.
            paint.style = Paint.Style.FILL
            canvas.restore()
        }
        super.onDraw(canvas)
    }

    private companion object {
        const val OUTLINE_WIDTH = 2f
    }
}
