/*
 * Builds small views for FrameLayout parents: a hidden empty placeholder, a round black-bordered
 * icon button, and a dp-to-pixel conversion.
 */
package com.ai.osmos.utils

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

internal object ViewUtils {
    
    /**
     * Creates an empty view placeholder
     */
    fun getEmptyView(context: Context): View {
        return TextView(context).apply {
            text = ""
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.CENTER
            }
            // GONE rather than INVISIBLE, so the placeholder takes no space in its parent.
            visibility = View.GONE
        }
    }
    
    /**
     * Creates a styled ImageButton with consistent styling
     */
    fun createStyledButton(
        context: Context,
        iconRes: Int,
        size: Int,
        gravity: Int,
        marginStart: Int = 0,
        marginTop: Int = 0,
        marginEnd: Int = 0,
        marginBottom: Int = 0,
        onClick: (() -> Unit)? = null
    ): ImageButton {
        return ImageButton(context).apply {
            // Size is in pixels and sets both width and height, so the button is square.
            layoutParams = FrameLayout.LayoutParams(size, size).apply {
                this.gravity = gravity
                setMargins(marginStart, marginTop, marginEnd, marginBottom)
            }
            // Set the icon resource
            setImageResource(iconRes)
            // SRC_IN paints every opaque pixel of the icon black, keeping only its shape.
            setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
            scaleType = ImageView.ScaleType.FIT_CENTER
            
            // Apply simple circle background with black border
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                // Stroke width 3 is in pixels, so the border looks thinner on denser screens.
                setStroke(3, Color.BLACK)
                setColor(Color.WHITE)
            }
            
            // With a null onClick the listener is still set, so the button stays clickable but
            // does nothing.
            setOnClickListener { onClick?.invoke() }
        }
    }
    


    /**
     * Converts dp to pixels
     */
    internal fun dpToPx(context: Context, dp: Int): Int {
        // Truncates toward zero: 10 dp at density 2.625 gives 26.25, returned as 26.
        return (dp * context.resources.displayMetrics.density).toInt()
    }
}
