/*
 * showPopup builds the ad view, using VideoLoader for a VideoAd and ImageLoader for anything else.
 * It stacks a hidden close button over that view and shows both in a transparent, title-less
 * Dialog placed by the alignment gravity and the coordinates. It then starts a job that reveals
 * the button after closeButtonSec seconds. cleanup, which the close button calls, undoes these
 * steps: it cancels the job, dismisses the dialog and releases players. popup and closeButtonJob
 * hold only the most recent call's dialog and job.
 */
package com.ai.osmos.AdRenderSDK

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import com.ai.osmos.utils.ErrorCallback
import com.ai.osmos.utils.ViewUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shows an image or video ad in a popup over the host activity, with a close button that appears
 * after closeButtonSec.
 */
class InterstitialLoader(
    private val coroutineScope: CoroutineScope,
    private val adTracker: AdTracker
) {
    private val imageLoader = ImageLoader(coroutineScope, adTracker)
    private val videoLoader = VideoLoader(coroutineScope, adTracker)
    /**
     * Kept so cleanup can dismiss the dialog and stop the delayed reveal.
     */
    private var popup: Dialog? = null
    private var closeButtonJob: Job? = null

    internal var errorCallback: ErrorCallback? = null
        set(value) {
            field = value
            videoLoader.setErrorCallback(value)
        }

    fun clearErrorCallback() {
        errorCallback = null
    }

    /**
     * Sizes are dp unless isClamped, then px; alignment is a Gravity and coordinates offset it.
     */
    fun showPopup(
        context: Context,
        ad: BaseAd,
        cliUbid: String,
        height: Int,
        width: Int,
        alignment: Int,
        coordinates: Coordinates?,
        isClamped: Boolean,
        adClickedListener: ((Map<String, Any?>) -> Unit)?,
        closeButtonSec: Int
    ) {
        // An image tap is tracked by ImageLoader and then reported to the host as ad.toMap().
        val adView = if (ad is VideoAd) {
            videoLoader.createVideoView(context, ad, isClamped, width, height, cliUbid, adClickedListener)
        } else {
            imageLoader.createImageView(context, width, height, isClamped).also {
                imageLoader.loadImage(ad as ImageAd, it, cliUbid, false) { adClickedListener?.invoke(ad.toMap()) }
            }
        }
        // A 36 dp button in the top-end corner with 4 dp margins; GONE means it takes no space and
        // cannot be tapped until revealed.
        val closeButton = ViewUtils.createStyledButton(
            context = context,
            iconRes = android.R.drawable.ic_menu_close_clear_cancel,
            size = ViewUtils.dpToPx(context, 36),
            gravity = Gravity.TOP or Gravity.END,
            marginTop = ViewUtils.dpToPx(context, 4),
            marginEnd = ViewUtils.dpToPx(context, 4),
            onClick = { cleanup() }
        ).apply { visibility = View.GONE }

        val content = FrameLayout(context).apply {
            addView(adView)
            addView(closeButton)
        }
        popup = Dialog(context).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(content)
            window?.apply {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // WRAP_CONTENT lets the window take the size of the ad view instead of a default
                // dialog width.
                setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                setGravity(alignment)
                // With a gravity set, window x and y act as offsets from that edge: TOP|START with
                // coordinates (20, 40) places the popup 20 px right and 40 px down.
                coordinates?.let { attributes = attributes.apply { x = it.x; y = it.y } }
            }
            show()
        }
        // closeButtonSec 2 gives a 2000 ms delay; cancelling the shared scope also cancels this
        // job, and the button then stays hidden.
        closeButtonJob = coroutineScope.launch(Dispatchers.Main) {
            delay(closeButtonSec * 1000L)
            closeButton.visibility = View.VISIBLE
        }
    }

    /**
     * Dismisses the popup and releases its player.
     */
    fun cleanup() {
        // Cancelled first so the delayed job cannot reveal a button in a dismissed dialog.
        closeButtonJob?.cancel()
        popup?.dismiss()
        popup = null
        // Releases players only for video ads; an image popup has none to release.
        videoLoader.safeReleaseAllPlayers()
    }
}
