package com.ai.osmos.AdRenderSDK

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.R
import com.ai.osmos.utils.ErrorCallback
import com.ai.osmos.utils.ExceptionHandler
import com.ai.osmos.utils.OsmosError
import com.ai.osmos.utils.ViewUtils
import kotlinx.coroutines.CoroutineScope

/**
 * Loader for Picture-in-Picture (PIP) ads.
 * 
 * This class manages the display and lifecycle of PIP video ads,
 * including player creation, view management, and interaction handling.
 */
class PIPLoader(private val coroutineScope: CoroutineScope, private val adTracker: AdTracker) {
    private val videoLoader = VideoLoader(coroutineScope, adTracker)
    private lateinit var muteButton: ImageButton
    private var isMuted = true
    private var fullscreenContainer: FrameLayout? = null
    private var pipContainer: InAppPIPView? = null

    private var currentExoPlayer: ExoPlayer? = null
    private var currentLifecycleObserver: PIPPlayerLifecycleObserver? = null
    private var currentActivity: Activity? = null
    private var errorCallback: ErrorCallback? = null

    /**
     * Assigned in showPIP; showFullscreen relies on it being set.
     */
    private lateinit var videoView: View

    private fun showFullscreen(activity: Activity, videoAd: VideoAd, cliUbid: String, exoPlayer: ExoPlayer) {
        // The container of an earlier fullscreen, kept hidden, is taken off the decor view first
        fullscreenContainer?.let { (it.parent as? ViewGroup)?.removeView(it) }
        // First, create a fullscreen container
        fullscreenContainer = FrameLayout(activity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.BLACK)
        }

        // Detach the video view from its current parent before re-adding it
        (videoView.parent as? ViewGroup)?.removeView(videoView)

        videoView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        fullscreenContainer?.addView(videoView)

        // Hide the PIP container during fullscreen
        pipContainer?.visibility = View.GONE

        val buttonSize = ViewUtils.dpToPx(activity, 36)
        val muteButtonMarginBottom = ViewUtils.dpToPx(activity, 40)

        val muteUnmuteIcon = if (isMuted) R.drawable.mute else R.drawable.unmute

        // Add mute toggle button
        muteButton = ViewUtils.createStyledButton(
            activity, muteUnmuteIcon, buttonSize, Gravity.BOTTOM or Gravity.RIGHT,
            marginEnd = ViewUtils.dpToPx(activity, 10),
            marginBottom = muteButtonMarginBottom
        ) {
            isMuted = !isMuted
            val newState = if (isMuted) "mute" else "unmute"

            try {
                exoPlayer.volume = if (isMuted) 0f else 1f
            } catch (e: IllegalStateException) {
                errorLog("Cannot set volume on released player: ${e.message}", OsmosError.UNKNOWN, e)
                isMuted = !isMuted // the volume did not change, so neither does the state
                // Returns only from the click lambda, so the icon update and tracking call are
                // skipped when the player rejects the volume change.
                return@createStyledButton
            }

            // Update the icon
            muteButton.setImageResource(if (isMuted) R.drawable.mute else R.drawable.unmute)

            val currentPlayerPosition = exoPlayer.currentPosition
            // Position is in milliseconds and is reported as whole seconds, e.g. 12500 ms becomes
            // 12.
            adTracker.videoActionClick(videoAd.uclid, cliUbid, newState, (currentPlayerPosition / 1000).toInt())
        }

        // Add close button
        val closeButton = ViewUtils.createStyledButton(
            activity, android.R.drawable.ic_menu_close_clear_cancel, buttonSize, Gravity.TOP or Gravity.END,
            marginTop = ViewUtils.dpToPx(activity, 30),
            marginEnd = ViewUtils.dpToPx(activity, 10),
        ) {
            // Moves the shared video view back into the PIP container and syncs its mute icon;
            // the fullscreen container stays attached but hidden.
            fullscreenContainer?.removeView(videoView)

            pipContainer?.setVideoView(videoView)
            pipContainer?.updateMuteButtonState(isMuted)

            // Hide the fullscreen container
            fullscreenContainer?.visibility = View.GONE
            // Show the PIP container
            pipContainer?.visibility = View.VISIBLE
        }

        // Add minimize button
        val minimizeButton = ViewUtils.createStyledButton(
            activity, R.drawable.exit_fullscreen, buttonSize, Gravity.TOP or Gravity.END,
            marginTop = ViewUtils.dpToPx(activity, 30),
            marginEnd = ViewUtils.dpToPx(activity, 50)
        ) {
            // Same as close: syncs the PIP mute icon with the state changed in fullscreen.
            fullscreenContainer?.removeView(videoView)

            pipContainer?.setVideoView(videoView)
            pipContainer?.updateMuteButtonState(isMuted)

            // Hide the fullscreen container
            fullscreenContainer?.visibility = View.GONE
            // Show the PIP container
            pipContainer?.visibility = View.VISIBLE
        }

        // Initialize the mute button state
        updateMuteButtonState(exoPlayer, isMuted)

        // Added after the video view so the buttons draw above it.
        fullscreenContainer?.addView(closeButton)
        fullscreenContainer?.addView(muteButton)
        fullscreenContainer?.addView(minimizeButton)

        // Adding to the decor view overlays the ad on top of the activity's content.
        val decorView = activity.window.decorView as ViewGroup
        decorView.addView(fullscreenContainer)
    }

    private fun removeViewFromWindow(context: Context) {
        if (pipContainer != null) {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.removeView(pipContainer)
        }

        if (fullscreenContainer != null) {
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowManager.removeView(fullscreenContainer)
        }

        fullscreenContainer = null
        pipContainer = null
    }

    /**
     * Set an error callback for this PIP loader.
     * 
     * @param callback The error callback to register
     */
    fun setErrorCallback(callback: ErrorCallback?) {
        errorCallback = callback
        // Forwarded so errors from video loading reach the same callback.
        videoLoader.setErrorCallback(callback)
    }

    /**
     * Clear the error callback from this PIP loader.
     */
    fun clearErrorCallback() {
        errorCallback = null
        videoLoader.clearErrorCallback()
    }

    /**
     * Helper function to log errors using ExceptionHandler
     */
    private fun errorLog(message: String, errorType: OsmosError, throwable: Throwable? = null) {
        val errorDetails = ExceptionHandler(errorType, message, throwable)
        // Without a registered callback the error is dropped.
        errorCallback?.onError(
            errorCode = errorDetails.errorCode,
            errorMessage = errorDetails.errorMessage,
            throwable = errorDetails
        )
    }

    fun showPIP(
        activity: Activity,
        ad: VideoAd,
        cliUbid: String,
        width: Int,
        height: Int,
        coordinates: Coordinates? = Coordinates(0, 0),
        isClamped: Boolean,
        adClickListener: ((Map<String, Any?>) -> Unit)?
    ) {
        // Release previous player if exists
        currentExoPlayer?.let {
            // Only one player is kept at a time; a failure here is reported and the new player is
            // still created.
            try {
                it.release()
            } catch (e: Exception) {
                errorLog("Error releasing existing ExoPlayer: ${e.message}", OsmosError.UNKNOWN, e)
            }
        }
        // The previous PIP view and fullscreen container leave the screen with their player
        pipContainer?.let { (it.parent as? ViewGroup)?.removeView(it); it.release() }
        fullscreenContainer?.let { (it.parent as? ViewGroup)?.removeView(it) }

        // Create ONE player for both PIP and fullscreen
        val exoPlayer = createPlayer(activity)
        currentExoPlayer = exoPlayer

        // Convert dp to pixels unless the dimensions are already clamped
        val videoWidthInPixels = if (!isClamped) {
            ViewUtils.dpToPx(activity, width)
        } else {
            width
        }

        val videoHeightInPixels = if (!isClamped) {
            ViewUtils.dpToPx(activity, height)
        } else {
            height
        }

        // Create the video view with clamped dimensions
        videoView = videoLoader.createPIPVideoView(activity, ad, videoWidthInPixels, videoHeightInPixels, cliUbid, adClickListener, exoPlayer)

        // Create simple PIP view
        val pipView = InAppPIPView(activity, ad, cliUbid, exoPlayer, adTracker, videoHeightInPixels, videoWidthInPixels, coordinates, adClickListener, errorCallback)

        val params = FrameLayout.LayoutParams(
            videoWidthInPixels,
            videoHeightInPixels
        )

        // Apply coordinates if provided (custom positioning takes priority)
        if (coordinates != null) {
            // Custom placement applies only when both x and y are non-zero; otherwise the view
            // anchors to the bottom-end corner.
            if (coordinates.x != 0 && coordinates.y != 0) {
                params.gravity = Gravity.TOP or Gravity.START
                pipView.x = coordinates.x.toFloat()
                pipView.y = coordinates.y.toFloat()
            } else {
                // Use gravity if no coordinates provided
                params.gravity = Gravity.BOTTOM or Gravity.END
            }
        }

        // Margins are raw pixels, not dp.
        params.setMargins(50, 50, 50, 50)
        pipView.layoutParams = params

        // Add video view to PIP container (simple one-time setup)
        pipView.setVideoView(videoView)

        // Set callbacks
        pipView.setOnCloseClick {
            cleanUp()
        }

        pipView.setOnMuteToggleClick {
            // Keeps the loader's flag in step with the PIP view so fullscreen opens with the
            // matching icon and volume.
            isMuted = !isMuted
        }
        pipView.setOnFullscreenClick {
            showFullscreen(activity, ad, cliUbid, exoPlayer)
        }

        pipView.setBackgroundColor(Color.BLACK)

        // Store reference before adding to view hierarchy
        pipContainer = pipView

        // Add lifecycle observer
        if (activity is LifecycleOwner) {
            // Remove previous observer if exists
            currentLifecycleObserver?.let { observer ->
                currentActivity?.let { prevActivity ->
                    if (prevActivity is LifecycleOwner) {
                        prevActivity.lifecycle.removeObserver(observer)
                    }
                }
            }

            // Add new observer
            val lifecycleObserver = PIPPlayerLifecycleObserver(exoPlayer, errorCallback)
            activity.lifecycle.addObserver(lifecycleObserver)
            currentLifecycleObserver = lifecycleObserver
            currentActivity = activity
        }

        // Add PIP view directly to the activity's decor view
        val decorView = activity.window.decorView as ViewGroup
        decorView.addView(pipView)
    }

    /**
     * Creates and configures an ExoPlayer instance for PIP playback.
     *
     * @param context The context to use for the player
     * @return Configured ExoPlayer instance
     */
    fun createPlayer(context: Context): ExoPlayer {
        // Built from the application context so the player holds no reference to the activity.
        return ExoPlayer.Builder(context.applicationContext).build()
    }

    /**
     * Updates the mute button icon to reflect the current mute state.
     *
     * @param exoPlayer The ExoPlayer instance to mute/unmute
     * @param isMuted Whether the audio is currently muted
     */
    fun updateMuteButtonState(exoPlayer: ExoPlayer?, isMuted: Boolean) {
        // Return early if exoPlayer is null
        if (exoPlayer == null) return

        // Precondition: showFullscreen must have created muteButton first, or this throws
        // UninitializedPropertyAccessException. A null player returns before this point.
        muteButton.setImageResource(if (isMuted) R.drawable.mute else R.drawable.unmute)

        val volume = if (isMuted) 0f else 1f

        try {
            exoPlayer.volume = volume
        } catch (e: IllegalStateException) {
            errorLog("Cannot update mute state on released player: ${e.message}", OsmosError.UNKNOWN, e)
        }
    }

    /**
     * Cleanup method to release resources and remove views
     */
    fun cleanUp() {
        try {
            // Clear error callback from lifecycle observer and remove it
            currentLifecycleObserver?.let { observer ->
                observer.clearErrorCallback()
                currentActivity?.let { activity ->
                    if (activity is LifecycleOwner) {
                        try {
                            activity.lifecycle.removeObserver(observer)
                        } catch (e: Exception) {
                            errorLog("Error removing lifecycle observer: ${e.message}", OsmosError.UNKNOWN, e)
                        }
                    }
                }
            }
            // Cleared even if removal failed, so repeated cleanUp calls do nothing.
            currentLifecycleObserver = null
            currentActivity = null

            // Release the exo player
            currentExoPlayer?.let { exoPlayer ->
                try {
                    // Stops playback and detaches surfaces before release; failures are only
                    // logged, not sent to the error callback.
                    exoPlayer.stop()
                    exoPlayer.clearVideoSurface()
                    exoPlayer.setVideoSurfaceView(null)
                    exoPlayer.setVideoTextureView(null)
                    exoPlayer.release()
                } catch (e: Exception) {
                    Log.w("PIPLoader", "Error releasing ExoPlayer: ${e.message}")
                }
            }
            // Nulled regardless of the outcome so the next showPIP does not release it again.
            currentExoPlayer = null

            pipContainer?.let { container ->
                // Remove view from parent if it has one
                (container.parent as? ViewGroup)?.removeView(container)
                container.release()
            }

            fullscreenContainer?.let { container ->
                // Remove view from parent if it has one
                (container.parent as? ViewGroup)?.removeView(container)
            }

            pipContainer = null
            fullscreenContainer = null

        } catch (e: Exception) {
            // Any exception here ends cleanup early and is only logged.
            Log.w("PIPLoader", "Error during cleanup: ${e.message}")
        }
    }
}
