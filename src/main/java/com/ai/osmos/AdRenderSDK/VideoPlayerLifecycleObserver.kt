package com.ai.osmos.AdRenderSDK

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.utils.ErrorCallback
import com.ai.osmos.utils.ExceptionHandler
import com.ai.osmos.utils.OsmosError

/**
 * Pauses the player while its host is paused, resumes it if it was playing, and releases it when
 * the host is destroyed.
 */
class VideoPlayerLifecycleObserver(
    private val exoPlayer: ExoPlayer,
    private var errorCallback: ErrorCallback?
) : DefaultLifecycleObserver {

    private var wasPlaying = false

    fun clearErrorCallback() {
        errorCallback = null
    }

    override fun onPause(owner: LifecycleOwner) = guarded("pause") {
        wasPlaying = exoPlayer.playWhenReady
        exoPlayer.pause()
    }

    override fun onResume(owner: LifecycleOwner) = guarded("resume") {
        if (wasPlaying) exoPlayer.play()
    }

    override fun onDestroy(owner: LifecycleOwner) = guarded("release") {
        exoPlayer.release()
    }

    private fun guarded(action: String, block: () -> Unit) {
        try {
            block()
        } catch (e: IllegalStateException) {
            val error = ExceptionHandler(OsmosError.UNKNOWN, "Cannot $action player: ${e.message}", e)
            errorCallback?.onError(error.errorCode, error.errorMessage, error)
        }
    }
}

/**
 * The picture-in-picture player follows its activity the same way.
 */
typealias PIPPlayerLifecycleObserver = VideoPlayerLifecycleObserver
