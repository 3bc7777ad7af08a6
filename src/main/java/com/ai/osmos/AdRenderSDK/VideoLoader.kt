/*
 * Builds ad video views backed by ExoPlayer players, plays the ad's video URL in them, and sends
 * impressions, clicks, progress and mute actions to the AdTracker. Each create method makes a
 * PlayerView and seeds that player's mute, visibility and resume entries in concurrent maps. It
 * then calls loadVideoUsingUrl, which records the player in playerMap and, on the main thread,
 * sets the media item, attaches a listener and the view, and registers a lifecycle observer when
 * the context is a LifecycleOwner. Scroll callbacks pause a player that leaves the screen and
 * resume it when it returns, and reaching the ready state starts a repeating progress job keyed by
 * view. releasePlayer removes one view from those maps, while safeReleaseAllPlayers releases every
 * view once per loader, after which safeStopAndReleasePlayer returns at once.
 */
package com.ai.osmos.AdRenderSDK

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.ai.osmos.R
import com.ai.osmos.utils.ConfigManager
import com.ai.osmos.utils.Constants
import com.ai.osmos.utils.ErrorCallback
import com.ai.osmos.utils.ExceptionHandler
import com.ai.osmos.utils.OsmosError
import com.ai.osmos.utils.ViewUtils
import com.ai.osmos.utils.isVisibleInScreen
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The given scope runs every load job and progress loop launched here, so cancelling that scope
 * elsewhere also stops them. adTracker receives the impression, click, progress and mute events
 * sent from this class.
 */
class VideoLoader (
    private val coroutineScope: CoroutineScope,
    internal val adTracker: AdTracker
) {

    /**
     * errorLog reads this when each error is reported, so replacing it affects later errors. Each
     * lifecycle observer, however, gets the value this field held when its load reached the main
     * thread.
     */
    internal var errorCallback: ErrorCallback? = null

    // Mute/visibility state maps

    internal val playerMap = ConcurrentHashMap<PlayerView, ExoPlayer>() // Store ExoPlayer instances
    /**
     * A true entry means muted, giving volume 0f. The create methods seed it as true, and a
     * missing entry is read as not muted.
     */
    internal val muteStateMap = ConcurrentHashMap<ExoPlayer, Boolean>()
    /**
     * Holds the last on-screen state seen by checkVisibilityAndHandlePlayback, which acts only
     * when the state changes.
     */
    private val visibilityStateMap = ConcurrentHashMap<ExoPlayer, Boolean>()
    /**
     * Set to true when the player should get play() on its next return to the screen. It is
     * cleared once that resume happens.
     */
    private val wasPlayingStateMap = ConcurrentHashMap<ExoPlayer, Boolean>()
    /**
     * Holds one job per view. First it is the load job, which the progress loop replaces once the
     * player is ready.
     */
    private val progressJobMap = ConcurrentHashMap<PlayerView, Job>()
    /**
     * Observers are kept here so the release methods can remove them from the lifecycle they were
     * added to.
     */
    internal val lifecycleObserverMap = ConcurrentHashMap<ExoPlayer, VideoPlayerLifecycleObserver>()
    /**
     * Called with the ad's map and cliUbid the first time each view is drawn while visible on
     * screen.
     */
    internal var onViewLoad: ((Map<String, Any>, String) -> Unit)? = null

    // Safe release guard
    private val isReleased = AtomicBoolean(false)

    /**
     * Wraps the message in an ExceptionHandler and passes its code, its message and the handler
     * itself to the callback. When no callback is set, the error is not reported anywhere.
     */
    internal fun errorLog(
        message: String,
        type: OsmosError,
        throwable: Throwable?=null
    ) {
        val error = ExceptionHandler(type, message, throwable)
        errorCallback?.onError(error.errorCode, error.errorMessage,error)
    }

    // -----------------------------
    // View creation helpers
    // -----------------------------

    private fun buildPlayerView(
        context: Context,
        widthPx: Int,
        heightPx: Int
    ): PlayerView {
        return PlayerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                widthPx,
                heightPx,
                Gravity.CENTER
            )
            // With the built-in controller off, playback changes only through this class's
            // methods, the scroll handling and the end-of-video loop.
            useController = false
        }
    }

    /**
     * The container has the same size as the player. A mute button is added with these layout
     * params, which replace any the button already carries, so it ends up 90 by 90 pixels with a
     * 26 pixel bottom margin whatever the screen density.
     */
    private fun buildContainer(
        context: Context,
        widthPx: Int,
        heightPx: Int,
        playerView: PlayerView,
        muteButton: View? = null
    ): FrameLayout {
        return FrameLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(widthPx, heightPx)

            // Add player
            addView(
                playerView,
                FrameLayout.LayoutParams(widthPx, heightPx).apply {
                    gravity = Gravity.CENTER
                }
            )

            // Add mute button (if provided)
            muteButton?.let {
                val size = 90
                addView(
                    it,
                    FrameLayout.LayoutParams(size, size).apply {
                        gravity = Gravity.BOTTOM or Gravity.END
                        bottomMargin = 26
                    }
                )
            }
        }
    }

    // -----------------------------
    // Video loading
    // -----------------------------

    private fun loadVideoUsingUrl(
        context: Context,
        videoAd: VideoAd,
        cliUbid: String,
        playerView: PlayerView,
        exoPlayer: ExoPlayer,
        muteButton: ImageButton? = null
    ) {
        // The launched job is stored in progressJobMap under this view, so releasePlayer and
        // releaseAllPlayers can cancel a load that has not reached the main thread yet. The player
        // is in playerMap from here on, so they release it even then.
        playerMap[playerView] = exoPlayer
        // The IO context only reads the URL. Every player call runs inside the Dispatchers.Main
        // block below.
        coroutineScope.launch(Dispatchers.IO) {
            try {
                val videoUrl = videoAd.elements.value
                withContext(Dispatchers.Main) {
                    val mediaItem = MediaItem.Builder().setUri(videoUrl).build()
                    exoPlayer.setMediaItem(mediaItem)
                    exoPlayer.prepare()
                    // The listener holds on to the mute button, so reaching the ready state shows
                    // the button and starts progress tracking.
                    exoPlayer.addListener(
                        createPlayerListener(
                            videoAd,
                            cliUbid,
                            playerView,
                            exoPlayer,
                            muteButton
                        )
                    )
                    // The create methods seed this entry as true, so playback starts at volume 0f
                    // unless the entry changed before this block ran.
                    val isMuted = muteStateMap[exoPlayer] ?: false
                    val initialVolume = if (isMuted) 0f else 1f
                    try {
                        exoPlayer.volume = initialVolume
                    } catch (e: IllegalStateException) {
                        // Handler thread is dead - player has been released
                        errorLog("Cannot set initial volume on released player: ${e.message}", OsmosError.UNKNOWN,e)
                    }
                    // The player is attached to its view only after its media item is set, which
                    // happens on the main thread.
                    playerView.player = exoPlayer
                    // Playback starts as soon as enough media is buffered. playExclusive depends
                    // on this for players that are still loading.
                    exoPlayer.playWhenReady = true
                    // Lifecycle handling is added only for a LifecycleOwner context. For any other
                    // context no observer exists, and lifecycleObserverMap has no entry for the
                    // player.
                    if (context is LifecycleOwner) {
                        val observer = VideoPlayerLifecycleObserver(exoPlayer, errorCallback)
                        context.lifecycle.addObserver(observer)
                        lifecycleObserverMap[exoPlayer] = observer
                    }
                }
            } catch (e: CancellationException) {
                throw e // the view was released before the load ran; that is no load failure
            } catch (e: Exception) {
                // Any other exception, including one thrown inside the main-thread block, is
                // reported as UNKNOWN. The player stays in playerMap, so a later release still
                // reaches it.
                errorLog("Error loading video: ${e.message}", OsmosError.UNKNOWN,e)
            }
        }.also { progressJobMap[playerView] = it }
    }

    // -----------------------------
    // Listeners and playback
    // -----------------------------

    private fun addListeners(
        videoAd: VideoAd,
        cliUbid: String,
        playerView: PlayerView,
        adClickListener: ((Map<String, Any>) -> Unit)?,
        exoPlayer: ExoPlayer
    ) {
        // The click is tracked before the caller's listener runs. Carousel views skip
        // addListeners, so they get no click handling.
        playerView.setOnClickListener {
            adTracker.trackAdClick(videoAd.uclid, cliUbid)
            adClickListener?.invoke(videoAd.toMap())
        }

        // This runs on every scroll in the view's window. The check it calls acts only on
        // visibility changes.
        playerView.viewTreeObserver.addOnScrollChangedListener {
            checkVisibilityAndHandlePlayback(playerView, exoPlayer)
        }

        // This listener runs before each frame until the view is first seen on screen. It then
        // removes itself, so the impression and onViewLoad fire once per view.
        playerView.viewTreeObserver.addOnPreDrawListener(object :
            ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (playerView.isVisibleInScreen()) {
                    onViewLoad?.invoke(videoAd.toMap(), cliUbid)
                    adTracker.trackImpression(videoAd.uclid, cliUbid)
                    playerView.viewTreeObserver.removeOnPreDrawListener(this)
                }
                // Returning true lets the frame draw, whether or not the view was visible.
                return true
            }
        })
    }

    private fun createPlayerListener(
        videoAd: VideoAd,
        cliUbid: String,
        playerView: PlayerView,
        exoPlayer: ExoPlayer,
        muteButton: ImageButton? = null
    ): Player.Listener {
        return object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    // The ready state comes again after each replay seek and after buffering.
                    // Every time, trackVideoProgressWithEvent replaces the earlier loop, so loops
                    // do not stack.
                    Player.STATE_READY -> {
                        Log.d("VideoProgress", "Progress: Start")
                        muteButton?.visibility = View.VISIBLE
                        trackVideoProgressWithEvent(videoAd, cliUbid, playerView, exoPlayer)
                    }
                    Player.STATE_ENDED -> {
                        // The end event is sent only while the view is on screen. Either way the
                        // video restarts from 0, and that brings the ready state and a new
                        // progress loop.
                        if (playerView.isVisibleInScreen()) {
                            val currentPosition = exoPlayer.currentPosition
                            val totalDuration = exoPlayer.duration
                            Log.d("VideoProgress", "Progress: End ")
                            fireVideoProgressEvent(videoAd.uclid, cliUbid, currentPosition, totalDuration)
                        }
                        exoPlayer.seekTo(0)
                        exoPlayer.playWhenReady = true
                    }
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // Listed error codes get fixed messages. Any other code uses the exception's own
                // message.
                val errorMessage = when (error.errorCode) {
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> "Network connection failed while loading video"
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "Network connection timeout while loading video"

                    PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED -> "Video file is corrupted or malformed"
                    PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> "Video manifest is corrupted or malformed"

                    PlaybackException.ERROR_CODE_DECODER_INIT_FAILED -> "Video decoder initialization failed"

                    PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED -> "Audio track initialization failed"

                    PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR -> "DRM system error"

                    else -> "Video playback error: ${error.message}"
                }

                // Only the network and parsing codes get a specific type. The decoder, audio track
                // and DRM cases keep a specific message but are typed UNKNOWN.
                val osmosErrorType = when (error.errorCode) {
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                    PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> OsmosError.NETWORK_FAILURE

                    PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
                    PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> OsmosError.UNSUPPORTED_VIDEO_FORMAT

                    else -> OsmosError.UNKNOWN
                }

                errorLog(errorMessage, osmosErrorType, error)
            }
        }
    }

    /**
     * Sends progress events on the main thread while the player is playing and on screen, spacing
     * them by a whole number of seconds.
     */
    private fun trackVideoProgressWithEvent(
        videoAd: VideoAd,
        cliUbid: String,
        playerView: PlayerView,
        exoPlayer: ExoPlayer
    ){
        val progressJob = coroutineScope.launch(Dispatchers.Main) {
            // The ad's own interval comes first, then the configured registerEvent value, then the
            // constant default.
            val intervalSec = videoAd.elements.video_progress_sec ?: ConfigManager.getConfig().registerEvent?.videoProgressSec ?: Constants.VIDEO_PROGRESS_SEC_DEFAULT
            // For example, with an interval of 5, lastTrackedSecond starts at -5, so 0s fires
            // because 0 >= 0, and then 5s, 10s and so on. If a seek jumps from 3s to 12s, 12 >= 5
            // fires, and the next event is at 17s.
            var lastTrackedSecond = -intervalSec // Force track at 0s
            // The loop runs until its job is cancelled, and delay is where cancellation takes
            // effect. Because it checks once a second, an event can fire up to about a second
            // after its mark.
            while (true) {
                // Ticks while paused or off screen send nothing, and missed marks are not sent
                // later.
                if (exoPlayer.isPlaying && playerView.isVisibleInScreen()) {
                    val currentPosition = exoPlayer.currentPosition
                    // Milliseconds are truncated to whole seconds, so 4999 ms counts as 4.
                    val currentSeconds = (currentPosition / 1000).toInt()

                    // Send event only if the interval has passed since last sent
                    if (currentSeconds >= lastTrackedSecond + intervalSec) {
                        fireVideoProgressEvent(videoAd.uclid, cliUbid, currentPosition, exoPlayer.duration)
                        lastTrackedSecond = currentSeconds
                    }
                }
                delay(1000)
            }
        }
        // The older entry, either the finished load job or an earlier loop, is cancelled and
        // replaced by the new loop.
        progressJobMap.remove(playerView)?.cancel()
        progressJobMap[playerView] = progressJob
    }

    private fun fireVideoProgressEvent(uclid: String, cliUbid: String, currentPosition: Long, totalDuration: Long) {
        // Both position and duration are sent as whole seconds, truncated from milliseconds.
        adTracker.videoProgressEvent(uclid, cliUbid, (currentPosition / 1000).toInt(), (totalDuration / 1000).toInt())
    }

    /**
     * Flips the stored mute state, sets the volume and icon to match, and reports the action with
     * the current position in seconds.
     */
    private fun toggleMute(
        button: ImageButton,
        videoAd: VideoAd,
        cliUbid: String,
        exoPlayer: ExoPlayer
    ) {
        val isMuted = muteStateMap[exoPlayer] ?: false
        muteStateMap[exoPlayer] = !isMuted
        // The event names the new state. If the player was muted (true), the value is "unmute",
        // the volume becomes 1f and the unmute icon is shown.
        val value = if (isMuted) "unmute" else "mute"
        val volume = if (isMuted) 1f else 0f
        exoPlayer.volume = volume
        val newIcon = if (isMuted) R.drawable.unmute else R.drawable.mute
        button.setImageResource(newIcon)
        val currentPosition = exoPlayer.currentPosition
        adTracker.videoActionClick(videoAd.uclid, cliUbid, value, (currentPosition / 1000).toInt())
    }

    /**
     * Only the vertical position is checked, against the full display height from the system
     * resources. Any row of the view on screen counts as visible. For example, with a screen
     * height of 2000 and a view height of 600, top -590 gives bottom 10, which is visible, while
     * top 2000 is not.
     */
    private fun checkVisibilityAndHandlePlayback(playerView: PlayerView, exoPlayer: ExoPlayer) {
        val location = IntArray(2)
        playerView.getLocationOnScreen(location)
        val screenHeight = Resources.getSystem().displayMetrics.heightPixels
        val top = location[1]
        val bottom = top + playerView.height
        val isVisible = top < screenHeight && bottom > 0
        val isLastVisible = visibilityStateMap[exoPlayer] ?: false
        val previousWasPlaying = wasPlayingStateMap[exoPlayer] ?: false

        // Only the change from off screen to on screen is handled here.
        if (isVisible && !isLastVisible) {
            visibilityStateMap[exoPlayer] = true
            // This is the player that was paused when it left the screen. Its volume is restored
            // from the mute map before play().
            if (previousWasPlaying) {
                val isMuted = muteStateMap[exoPlayer] ?: false
                val volume = if (isMuted) 0f else 1f
                try {
                    exoPlayer.volume = volume
                    exoPlayer.play()
                    // Resumed, so a later pause by the user is not undone by the next return.
                    wasPlayingStateMap[exoPlayer] = false
                } catch (e: IllegalStateException) {
                    // Handler thread is dead - player has been released
                    errorLog("Cannot control released player on visible: ${e.message}", OsmosError.UNKNOWN,e)
                    // If the player no longer responds, its three state entries are dropped. A
                    // later check then reads the defaults: not visible, not muted and not waiting
                    // to resume.
                    muteStateMap.remove(exoPlayer)
                    visibilityStateMap.remove(exoPlayer)
                    wasPlayingStateMap.remove(exoPlayer)
                }
            } else {
                // The player is meant to play but is not playing yet, for example while it buffers
                // on first sight. The flag makes a later return to the screen call play().
                if (exoPlayer.playWhenReady && !exoPlayer.isPlaying) {
                    val isMuted = muteStateMap[exoPlayer] ?: false
                    val volume = if (isMuted) 0f else 1f
                    try {
                        exoPlayer.volume = volume
                        wasPlayingStateMap[exoPlayer] = true
                    } catch (e: IllegalStateException) {
                        // Handler thread is dead - player has been released
                        errorLog("Cannot set volume on released player: ${e.message}", OsmosError.UNKNOWN,e)
                        muteStateMap.remove(exoPlayer)
                        visibilityStateMap.remove(exoPlayer)
                        wasPlayingStateMap.remove(exoPlayer)
                    }
                }
            }
        } else if (!isVisible && isLastVisible) {
            // A player leaves the screen. It is paused and flagged only if it is actually playing,
            // so a player the user paused stays paused when it comes back.
            visibilityStateMap[exoPlayer] = false
            if (exoPlayer.isPlaying) {
                try {
                    exoPlayer.pause()
                    wasPlayingStateMap[exoPlayer] = true
                } catch (e: IllegalStateException) {
                    // Handler thread is dead - player has been released
                    errorLog("Cannot pause released player: ${e.message}", OsmosError.UNKNOWN,e)
                    muteStateMap.remove(exoPlayer)
                    visibilityStateMap.remove(exoPlayer)
                    wasPlayingStateMap.remove(exoPlayer)
                }
            }
        }
    }

    // -----------------------------
    // Resource management
    // -----------------------------

    fun setViewLoadListener(listener: (Map<String, Any>, String) -> Unit) {
        // The listener is read at draw time, so it also applies to existing views whose impression
        // has not fired yet.
        onViewLoad = listener
    }

    /**
     * Sets the error callback for this VideoLoader instance.
     * This will be used by all ExoPlayer instances created by this loader.
     */
    fun setErrorCallback(callback: ErrorCallback?) {
        this.errorCallback = callback
    }

    /**
     * Clears the error callback for this VideoLoader instance.
     */
    fun clearErrorCallback() {
        this.errorCallback = null
    }

    /**
     * Used by releaseAllPlayers, which keeps errorCallback so later errors are still reported.
     */
    private fun clearViewLoadListener() {
        onViewLoad = null
    }

    /**
     * After this, errorLog reports nothing, because errorCallback is null.
     */
    private fun clearAllCallbacks() {
        onViewLoad = null
        errorCallback = null
    }

    // Safe release method that checks if already released
    fun safeReleaseAllPlayers() {
        // compareAndSet lets only the first call run the release, even across threads. The flag is
        // never reset here, so later calls do nothing.
        if (isReleased.compareAndSet(false, true)) {
            try {
                releaseAllPlayers()
            } catch (e: IllegalStateException) {
                // This path drops every reference without calling any player method, so the
                // players are not released here.
                errorLog("Handler thread is dead, performing minimal cleanup: ${e.message}", OsmosError.UNKNOWN,e)
                // Even if releaseAllPlayers fails due to handler thread death,
                // perform minimal cleanup without accessing ExoPlayer methods
                try {
                    progressJobMap.clear()
                    playerMap.clear()
                    muteStateMap.clear()
                    visibilityStateMap.clear()
                    wasPlayingStateMap.clear()

                    // The observers' callbacks are cleared, but they are not removed from their
                    // lifecycles on this path.
                    lifecycleObserverMap.values.forEach { it.clearErrorCallback() }
                    lifecycleObserverMap.clear()
                    clearAllCallbacks()
                } catch (cleanupException: Exception) {
                    errorLog("Error during minimal cleanup: ${cleanupException.message}", OsmosError.UNKNOWN,cleanupException)
                }
            } catch (e: Exception) {
                errorLog("Error during safe release: ${e.message}", OsmosError.UNKNOWN,e)
            }
        }
    }

    // Internal method for actual release logic
    private fun releaseAllPlayers() {
        // Jobs are cancelled first, so no pending load or progress loop touches a player during
        // its release. Then onViewLoad is cleared so no further impression callbacks reach the
        // caller.
        try {
            // First, cancel all background jobs
            try {
                progressJobMap.values.forEach { it.cancel() }
                progressJobMap.clear()
            } catch (e: Exception) {
                // Continue even if job cancellation fails
                progressJobMap.clear()
            }

            clearViewLoadListener()

            // Safely detach PlayerViews and stop players
            try {
                // This first pass only detaches players from their views.
                playerMap.keys.forEach { playerView ->
                    try {
                        playerView.player = null
                    } catch (e: IllegalStateException) {
                        // Handler thread is dead, skip this operation
                        errorLog("Handler thread is dead, skipping playerView.player = null: ${e.message}", OsmosError.UNKNOWN,e)
                    } catch (e: Exception) {
                        errorLog("Error setting playerView.player = null: ${e.message}", OsmosError.UNKNOWN,e)
                    }
                }
            } catch (e: IllegalStateException) {
                // Handler thread is dead, skip all playerView operations
                errorLog("Handler thread is dead, skipping all playerView operations: ${e.message}", OsmosError.UNKNOWN,e)
            } catch (e: Exception) {
                errorLog("Error iterating playerMap: ${e.message}", OsmosError.UNKNOWN,e)
            }

            // toMap gives a copy, so the loop walks a fixed set of entries. Each entry has its own
            // try, so one failing player does not stop the rest.
            playerMap.toMap().forEach { (playerView, exoPlayer) ->
                try {
                    playerView.player = null
                    // playerView.context is the context the view was built with, which is the same
                    // one the observer was added to during loading.
                    lifecycleObserverMap[exoPlayer]?.let { observer ->
                        (playerView.context as? LifecycleOwner)?.lifecycle?.removeObserver(observer)
                    }
                    exoPlayer.playWhenReady = false
                    exoPlayer.stop()
                    exoPlayer.clearVideoSurface()
                    exoPlayer.setVideoSurfaceView(null)
                    exoPlayer.setVideoTextureView(null)
                    // release comes last, after playback has stopped and the surfaces are
                    // detached.
                    exoPlayer.release()
                } catch (e: Exception) {
                    // Log error but continue with other players
                    errorLog("Error releasing individual player: ${e.message}", OsmosError.UNKNOWN,e)
                }
            }

            // The state maps are cleared only after every player has been handled, because the
            // loop above reads lifecycleObserverMap.
            playerMap.clear()
            muteStateMap.clear()
            visibilityStateMap.clear()
            wasPlayingStateMap.clear()
            // Observer error callbacks are cleared before the map is dropped, so an observer
            // cannot report through a stale callback; each was removed from its lifecycle above.
            lifecycleObserverMap.values.forEach { it.clearErrorCallback() }
            lifecycleObserverMap.clear()
        } catch (e: Exception) {
            errorLog("Error in releaseAllPlayers: ${e.message}", OsmosError.UNKNOWN,e)
        }
    }

    fun safeStopAndReleasePlayer(playerView: PlayerView?) {
        // Once the loader-wide release has run, this returns without doing anything.
        if (isReleased.get()) return

        if (playerView != null) {
            try {
                // Try to stop the player safely
                playerView.player?.apply {
                    playWhenReady = false
                    stop()
                    clearVideoSurface()
                }
            } catch (e: IllegalStateException) {
                // Handler thread is dead - player is already released
                // Continue with cleanup but don't try to stop
            }

            // Always release the player (handles already-released players)
            releasePlayer(playerView)
        }
    }

    // -----------------------------
    // Public controls
    // -----------------------------

    fun pause(playerView: PlayerView) {
        // Nothing happens before the load attaches the player. The scroll state maps are not
        // updated here.
        playerView.player?.pause()
    }

    /**
     * Every other player in playerMap is paused. One whose load has not finished still starts
     * once it loads, since the load sets playWhenReady.
     */
    fun playExclusive(playerView: PlayerView) {
        playerMap.forEach { (pv, exoPlayer) ->
            if (pv != playerView) exoPlayer.pause()
        }
        // A view that is not in playerMap, such as one already released, is not played.
        playerMap[playerView]?.play()
    }

    /**
     * Cancelling the job first stops a pending load before it can attach the player. The entry
     * leaves playerMap before any player call, so if a later step throws, the error is reported
     * and no later release touches this player again.
     */
    fun releasePlayer(playerView: PlayerView?) {
        playerView?.let {
            try {
                progressJobMap.remove(it)?.cancel() // Cancel progress job if available
                val exoPlayer = playerMap.remove(it)
                playerView.player = null // Detach ExoPlayer
                
                exoPlayer?.apply {
                    playWhenReady = false
                    stop()  
                    clearVideoSurface()
                    setVideoSurfaceView(null) // Detach SurfaceView
                    setVideoTextureView(null) // Detach TextureView
                    muteStateMap.remove(exoPlayer)
                    visibilityStateMap.remove(exoPlayer)
                    wasPlayingStateMap.remove(exoPlayer)
                    // The observer's callback is cleared, and the observer is removed from the
                    // lifecycle of the context the view was built with.
                    lifecycleObserverMap.remove(exoPlayer)?.let { observer ->
                        observer.clearErrorCallback()
                        (playerView.context as? LifecycleOwner)?.lifecycle?.removeObserver(observer)
                    }
                    exoPlayer.release() // Always call release
                }
            } catch (e: Exception) {
                errorLog("releasePlayer failed: ${e.message}", OsmosError.UNKNOWN,e)
            }
        }
    }

    /**
     * When isClamped is true, widthDp and heightDp are used as pixels without conversion.
     * Otherwise they are converted from dp. The view starts muted, with a hidden mute button that
     * the ready state reveals.
     */
    internal fun createVideoView(
        context: Context,
        videoAd: VideoAd,
        isClamped: Boolean,
        widthDp: Int,
        heightDp: Int,
        cliUbid: String,
        adClickListener: ((Map<String, Any>) -> Unit)? = null
    ): FrameLayout {
        val widthPx = if (isClamped) widthDp else ViewUtils.dpToPx(context, widthDp)
        val heightPx = if (isClamped) heightDp else ViewUtils.dpToPx(context, heightDp)
        val exoPlayer = ExoPlayer.Builder(context).build()
        val playerView = buildPlayerView(context, widthPx, heightPx)
        // All three entries are seeded before the load runs, so the load reads muted and sets the
        // volume to 0f.
        muteStateMap[exoPlayer] = true
        visibilityStateMap[exoPlayer] = false
        wasPlayingStateMap[exoPlayer] = false

        // lateinit lets the click lambda, built inside the button's own apply block, refer to the
        // button. The variable is assigned before any click can happen.
        lateinit var muteButton: ImageButton
        muteButton = ImageButton(context).apply {
            // The entry was just set to true, so the mute icon is shown.
            val icon = if (muteStateMap[exoPlayer] ?: false) R.drawable.mute else R.drawable.unmute
            setImageResource(icon)
            setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
            scaleType = ImageView.ScaleType.FIT_CENTER
            adjustViewBounds = true
            val circleDrawable = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setStroke(3, Color.BLACK)
                setColor(Color.WHITE)
            }
            background = circleDrawable
            val sizePx = ViewUtils.dpToPx(context, 24)
            layoutParams = FrameLayout.LayoutParams(sizePx, sizePx).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                bottomMargin = ViewUtils.dpToPx(context, 50)
                marginEnd = ViewUtils.dpToPx(context, 16)
                marginStart = ViewUtils.dpToPx(context, 16)
            }
            // The button stays hidden until the player reaches the ready state.
            visibility = View.GONE
            setOnClickListener {
                toggleMute(muteButton,videoAd,cliUbid,exoPlayer)
            }
        }

        // The player enters playerMap here, before the listeners are added, so a release right
        // after creation still finds it.
        loadVideoUsingUrl(context, videoAd, cliUbid, playerView, exoPlayer, muteButton)
        addListeners(videoAd, cliUbid, playerView, adClickListener, exoPlayer)

        return buildContainer(context, widthPx, heightPx, playerView, muteButton)
    }

    /**
     * The caller's player goes into playerMap, so releasePlayer and the loader-wide release stop
     * it and call release() on it. The mute entry stays true with no button to change it, so this
     * view plays at volume 0f. The bare PlayerView is returned, with no container around it.
     */
    internal fun createPIPVideoView(
        context: Context,
        videoAd: VideoAd,
        widthPx: Int,
        heightPx: Int,
        cliUbid: String,
        adClickListener: ((Map<String, Any>) -> Unit)? = null,
        exoPlayer: ExoPlayer
    ): PlayerView {
        // The sizes are already pixels, so there is no dp conversion. The caller supplies the
        // player, and there is no mute button.
        val playerView = buildPlayerView(context, widthPx, heightPx)
        muteStateMap[exoPlayer] = true
        visibilityStateMap[exoPlayer] = false
        wasPlayingStateMap[exoPlayer] = false

        loadVideoUsingUrl(context, videoAd, cliUbid, playerView, exoPlayer)
        addListeners(videoAd, cliUbid, playerView, adClickListener, exoPlayer)

        return playerView
    }

    /**
     * Builds a view without a click listener. It sets up the same scroll and impression listeners
     * as addListeners, written inline here.
     */
    internal fun createCarouselVideoView(
        context: Context,
        videoAd: VideoAd,
        widthDp: Int,
        heightDp: Int,
        cliUbid: String
    ): FrameLayout {
        val widthPx = ViewUtils.dpToPx(context, widthDp)
        val heightPx = ViewUtils.dpToPx(context, heightDp)

        val exoPlayer = ExoPlayer.Builder(context).build()
        val playerView = buildPlayerView(context, widthPx, heightPx)
        muteStateMap[exoPlayer] = true
        visibilityStateMap[exoPlayer] = false
        wasPlayingStateMap[exoPlayer] = false

        val buttonSize = ViewUtils.dpToPx(context, 36)
        // The entry was seeded as true just above, so the mute icon is chosen.
        val isMuted = muteStateMap[exoPlayer] ?: false
        val drawableRes = if (isMuted) R.drawable.mute else R.drawable.unmute
        val margin = ViewUtils.dpToPx(context, 40)

        // A local, as in createVideoView, so each card's click toggles its own button even after
        // later cards are built.
        lateinit var muteButton: ImageButton
        muteButton = ViewUtils.createStyledButton(
            context = context,
            iconRes = drawableRes,
            size = buttonSize,
            gravity = Gravity.BOTTOM or Gravity.RIGHT,
            marginBottom = ViewUtils.dpToPx(context, 10),
            marginEnd = margin
        ) {
            toggleMute(muteButton, videoAd, cliUbid, exoPlayer)
        }

        // The button is hidden here, and the player listener shows it when the player is ready.
        muteButton.visibility = View.GONE

        loadVideoUsingUrl(context, videoAd, cliUbid, playerView, exoPlayer, muteButton)

        playerView.viewTreeObserver.addOnScrollChangedListener {
            checkVisibilityAndHandlePlayback(playerView, exoPlayer)
        }
        playerView.viewTreeObserver.addOnPreDrawListener(object :
            ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (playerView.isVisibleInScreen()) {
                    onViewLoad?.invoke(videoAd.toMap(), cliUbid)
                    adTracker.trackImpression(videoAd.uclid, cliUbid)
                    playerView.viewTreeObserver.removeOnPreDrawListener(this)
                }
                return true
            }
        })

        // buildContainer applies its own layout params to the button, replacing the size and
        // margins given above.
        return buildContainer(context, widthPx, heightPx, playerView, muteButton)
    }

}
