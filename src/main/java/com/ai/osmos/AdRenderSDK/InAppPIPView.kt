/*
 * Shows a video ad in a draggable, rounded black box with close, mute and fullscreen buttons,
 * placed at the bottom-end corner or at given coordinates. The close and fullscreen buttons only
 * invoke callbacks set through the setters, while the mute button and updateMuteButtonState keep
 * isMuted, the icon and the ExoPlayer volume in step. A tap on the box, as opposed to a drag,
 * reports the click to adClickListener and to the tracker. The video surface is supplied later
 * through setVideoView, and release, also run on detach, clears the callbacks and removes that
 * surface.
 */
package com.ai.osmos.AdRenderSDK

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.R
import com.ai.osmos.utils.ErrorCallback
import com.ai.osmos.utils.ExceptionHandler
import com.ai.osmos.utils.OsmosError
import com.ai.osmos.utils.ViewUtils
import kotlin.math.abs

/**
 * Draggable picture-in-picture view with close, mute and fullscreen buttons.
 *
 */
class InAppPIPView @JvmOverloads constructor(
    context: Context,
    videoAd: VideoAd,
    cliUbid: String,
    private var exoPlayer: ExoPlayer,
    adTracker: AdTracker,
    height: Int,
    width: Int,
    coordinates: Coordinates?,
    adClickListener: ((data: Map<String, Any>) -> Unit)? = null,
    private var errorCallback: ErrorCallback? = null,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Stays unset until setVideoView runs, so release checks isInitialized before removing it.
     */
    private lateinit var videoView: View

    private val closeButton: ImageView
    private val muteButton: ImageButton
    private val fullscreenButton: ImageView
    /**
     * With 36 dp buttons and a 4 dp end margin, the close button spans 4 to 40 dp from the edge,
     * which leaves a 10 dp gap before the fullscreen button at 50 dp.
     */
    private val buttonSize: Int = ViewUtils.dpToPx(context, 36)

    /**
     * Offset between the finger's raw position and the view's position at touch down, so a drag
     * moves the view without a jump.
     */
    private var dX = 0f
    private var dY = 0f
    /**
     * Raw position at touch down, used on release to tell a tap from a drag.
     */
    private var lastTouchDownX = 0f
    private var lastTouchDownY = 0f
    /**
     * Only the icon follows this at start; the player's volume is not set here.
     */
    private var isMuted = true // Starts muted

    /**
     * These stay null until the matching setter runs, so taps before then do nothing beyond the
     * mute logic.
     */
    private var onCloseClick: (() -> Unit)? = null
    private var onMuteToggleClick: (() -> Unit)? = null
    private var onFullscreenClick: (() -> Unit)? = null

    init {
        // Container layout params (width x height, anchored bottom-right with margins)
        val containerParams = LayoutParams(width, height).apply {
            gravity = Gravity.BOTTOM or Gravity.END
            val margin = ViewUtils.dpToPx(context, 16)
            setMargins(margin, margin, margin, margin)
            // Here x and y resolve to the view's own position, because FrameLayout.LayoutParams
            // has no such members.
            if (coordinates != null) {
                x = coordinates.x.toFloat()
                y = coordinates.y.toFloat()
            }
        }
        layoutParams = containerParams

        background = GradientDrawable().apply {
            cornerRadius = ViewUtils.dpToPx(context, 12).toFloat()
            setColor(Color.BLACK)
        }

        // Close button (top-right)
        closeButton = ViewUtils.createStyledButton(
            context = context,
            iconRes = android.R.drawable.ic_menu_close_clear_cancel,
            size = buttonSize,
            gravity = Gravity.TOP or Gravity.END,
            marginTop = ViewUtils.dpToPx(context, 4),
            marginEnd = ViewUtils.dpToPx(context, 4),
            onClick = { onCloseClick?.invoke() }
        )

        // Mute button (bottom-right)
        muteButton = ViewUtils.createStyledButton(
            context = context,
            iconRes = if (isMuted) R.drawable.mute else R.drawable.unmute,
            size = buttonSize,
            gravity = Gravity.BOTTOM or Gravity.END,
            marginBottom = ViewUtils.dpToPx(context, 4),
            marginEnd = ViewUtils.dpToPx(context, 4),
            onClick = {
                isMuted = !isMuted
                val volume = if (isMuted) 0f else 1f
                //Applying mute/unmute to exoPlayer
                val actionType = if(isMuted) "mute" else "unmute"
                try {
                    // A failed volume change returns early with no icon change, tracking or
                    // callback. On success the tracker gets the position in whole seconds, so
                    // 12,750 ms is reported as 12.
                    this.exoPlayer.volume = volume
                } catch (e: IllegalStateException) {
                    errorLog("Cannot set volume on released player: ${e.message}", OsmosError.UNKNOWN, e)
                    isMuted = !isMuted // the volume did not change, so neither does the state
                    return@createStyledButton
                }
                muteButton.setImageResource(
                    if (isMuted) R.drawable.mute else R.drawable.unmute
                )
                val position = this.exoPlayer.currentPosition
                adTracker.videoActionClick(videoAd.uclid, cliUbid, actionType, ((position / 1000).toInt()))
                onMuteToggleClick?.invoke()
            }
        )

        // Fullscreen button (top-right, below close button)
        fullscreenButton = ViewUtils.createStyledButton(
            context = context,
            iconRes = R.drawable.fullscreen,
            size = buttonSize,
            gravity = Gravity.TOP or Gravity.END,
            marginTop = ViewUtils.dpToPx(context, 4),
            marginEnd = ViewUtils.dpToPx(context, 50), // Offset from close button
            onClick = { onFullscreenClick?.invoke() }
        )

        // The buttons are added first, and setVideoView later inserts the video at index 0 so that
        // it draws beneath them.
        addView(closeButton)
        addView(muteButton)
        addView(fullscreenButton)

        // Drag (keeps inside bounds)
        setOnTouchListener { view, event ->
            val container = view.parent as? View ?: return@setOnTouchListener false
            // Touches are ignored when the parent is not a View, since there are no bounds to
            // clamp against.
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    dX = event.rawX - view.x
                    dY = event.rawY - view.y
                    lastTouchDownX = event.rawX
                    lastTouchDownY = event.rawY
                }
                MotionEvent.ACTION_MOVE -> {
                    // For example, in a 1080-pixel-wide container a 400-pixel-wide box gets its x
                    // clamped to between 0 and 680.
                    val newX = event.rawX - dX
                    val newY = event.rawY - dY
                    val maxX = container.width - view.width
                    val maxY = container.height - view.height
                    view.x = newX.coerceIn(0f, maxX.toFloat())
                    view.y = newY.coerceIn(0f, maxY.toFloat())
                }
                MotionEvent.ACTION_UP -> {
                    // A release within 10 raw pixels of the touch-down point on both axes counts
                    // as a tap and runs the click listener below; larger movements are drags only.
                    if (abs(event.rawX - lastTouchDownX) < 10 &&
                        abs(event.rawY - lastTouchDownY) < 10) {

                        view.performClick()
                    }
                }
                else -> return@setOnTouchListener false
            }
            // Returning true consumes ACTION_DOWN, which is needed for MOVE and UP to reach this
            // listener.
            true
        }
        setOnClickListener {
            // The app listener gets the ad as a map before the click is tracked.
            adClickListener?.invoke(videoAd.toMap())
            adTracker.trackAdClick(videoAd.uclid, cliUbid)
        }
    }

    /**
     * Log errors using ExceptionHandler
     */
    private fun errorLog(
        errorMsg: String,
        errorType: OsmosError,
        e: Throwable? = null
    ) {
        // The error is wrapped so that the callback receives its code and message; with no
        // callback set, the error is dropped.
        val handler = ExceptionHandler(
            error = errorType,
            customMessage = errorMsg,
            cause = e
        )
        errorCallback?.onError(handler.errorCode, handler.errorMessage, handler)
    }

    /**
     * Set error callback for handling exceptions
     */
    fun setErrorCallback(callback: ErrorCallback?) {
        this.errorCallback = callback
    }

    /**
     * Update mute button state externally
     */
    fun updateMuteButtonState(isMuted: Boolean) {
        // The icon updates even when setting the volume fails. The isMuted field follows too, so
        // the button's next toggle starts from the state shown.
        this.isMuted = isMuted
        muteButton.setImageResource(
            if (isMuted) R.drawable.mute else R.drawable.unmute
        )
        try {
            // Volume is 0 when muted and 1 otherwise, which matches the button's toggle.
            exoPlayer.volume = if (isMuted) 0f else 1f
        } catch (e: IllegalStateException) {
            errorLog("Cannot update mute state on released player: ${e.message}", OsmosError.UNKNOWN, e)
        }
    }


    /**
     * The surface is made non-clickable so that taps fall through to this container's drag and
     * click handling.
     */
    fun setVideoView(view: View) {
        videoView = view
        // This ensures clicks pass through to the main layout
        videoView.isClickable = false
        videoView.isFocusable = false
        addView(videoView, 0)
    }

    fun setOnCloseClick(listener: () -> Unit) { onCloseClick = listener }
    fun setOnMuteToggleClick(listener: () -> Unit) { onMuteToggleClick = listener }
    fun setOnFullscreenClick(listener: () -> Unit) { onFullscreenClick = listener }

    /**
     * Callbacks and the video surface are dropped before the normal detach work runs.
     */
    override fun onDetachedFromWindow() {
        release()
        super.onDetachedFromWindow()
    }

    /**
     * Only the callbacks and the video surface are released here; the ExoPlayer is left as it is.
     */
    fun release() {
        try {
            onCloseClick = null
            onMuteToggleClick = null
            onFullscreenClick = null
            if (::videoView.isInitialized) {
                removeView(videoView)
            }
        } catch (e: Exception) {
            errorLog("Error releasing PIP view: ${e.message}", OsmosError.UNKNOWN, e)
        }
    }
}
