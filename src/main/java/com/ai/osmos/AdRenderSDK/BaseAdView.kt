package com.ai.osmos.AdRenderSDK

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.widget.FrameLayout
import com.ai.osmos.utils.Constants
import com.ai.osmos.utils.ErrorCallback
import com.ai.osmos.utils.ExceptionHandler
import com.ai.osmos.utils.OsmosError
import com.ai.osmos.utils.ViewUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The result of setMaxHeightWidth: sizes in dp, or in px once isClamped.
 */
data class MaxSizeResult(
    val finalWidth: Int,
    val finalHeight: Int,
    val isClamped: Boolean,
    val coordinates: Coordinates?
)

/**
 * Common base of the ad views: their coroutine scope, error callback, host listeners, the crt and
 * format checks and the sizing rules.
 */
abstract class BaseAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Cancelled when the view leaves the window, which also stops pending loads and events.
     */
    protected val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    internal var errorCallback: ErrorCallback? = null

    /** Receives the clicked ad as BaseAd.toMap(). */
    var adClickedListener: ((Map<String, Any?>) -> Unit)? = null

    /** Receives the carousel ad as toMap() and the tapped card's destination_url. */
    var itemClickedListener: ((Map<String, Any?>, String) -> Unit)? = null

    /** Receives the ad as toMap() and its cli_ubid once it is shown. */
    var onViewLoadListener: ((Map<String, Any>, String) -> Unit)? = null

    abstract fun loadAd(adData: Map<String, Any?>, context: Context)

    abstract fun loadAd(adData: Map<String, Any?>, activity: Activity)

    fun setErrorCallback(callback: ErrorCallback?) {
        errorCallback = callback
    }

    fun clearErrorCallback() {
        errorCallback = null
    }

    /**
     * Replaces the content with the empty view; safe to call from any thread.
     */
    fun showEmptyView(context: Context) {
        coroutineScope.launch(Dispatchers.Main.immediate) {
            removeAllViews()
            addView(ViewUtils.getEmptyView(context))
        }
    }

    fun getCliUbid(ad: BaseAd): String = ad.cli_ubid ?: ""

    fun isSupportedCrtImage(crt: String?): Boolean = crt == Constants.CRT_BANNER_IMAGE

    fun isSupportedCrtVideo(crt: String?): Boolean = crt == Constants.CRT_BANNER_VIDEO

    fun isSupportedCrtCarousel(crt: String?): Boolean = crt == Constants.CRT_CAROUSEL

    val isRecyclerViewAvailable: Boolean
        get() = isClassAvailable("androidx.recyclerview.widget.RecyclerView")

    /**
     * True for a png, jpg, jpeg, gif, webp or bmp URL; anything else reports UNSUPPORTED_IMAGE_FORMAT.
     */
    fun isSupportedImageFormat(ad: BaseAd): Boolean {
        if (extensionOf(ad) in IMAGE_EXTENSIONS) return true
        reportError(OsmosError.UNSUPPORTED_IMAGE_FORMAT)
        return false
    }

    /**
     * Needs ExoPlayer core and UI; an HLS or DASH URL needs its media3 module, other URLs a
     * progressive video container.
     */
    fun isSupportedVideoFormat(ad: BaseAd): Boolean {
        val extension = extensionOf(ad)
        val missing = when {
            !isClassAvailable("androidx.media3.exoplayer.ExoPlayer") -> OsmosError.EXOPLAYER_CORE_MISSING
            !isClassAvailable("androidx.media3.ui.PlayerView") -> OsmosError.EXOPLAYER_UI_MISSING
            extension == "m3u8" ->
                if (isClassAvailable("androidx.media3.exoplayer.hls.HlsMediaSource")) null else OsmosError.HLS_SUPPORT_MISSING
            extension == "mpd" ->
                if (isClassAvailable("androidx.media3.exoplayer.dash.DashMediaSource")) null else OsmosError.DASH_SUPPORT_MISSING
            extension !in VIDEO_EXTENSIONS -> OsmosError.UNSUPPORTED_VIDEO_FORMAT
            else -> null
        } ?: return true
        reportError(missing)
        return false
    }

    /**
     * The screen size in px, as (width, height).
     */
    fun getScreenHeightWidth(): Pair<Int, Int> {
        val metrics = resources.displayMetrics
        return Pair(metrics.widthPixels, metrics.heightPixels)
    }

    /**
     * Sizes are dp. One that overflows the screen is clamped to it in px (isClamped), and the
     * coordinates are moved so the ad stays on screen.
     */
    fun setMaxHeightWidth(height: Int, width: Int, coordinates: Coordinates?): MaxSizeResult {
        val (screenWidth, screenHeight) = getScreenHeightWidth()
        val widthPx = ViewUtils.dpToPx(context, width)
        val heightPx = ViewUtils.dpToPx(context, height)
        val shownWidth = minOf(widthPx, screenWidth)
        val shownHeight = minOf(heightPx, screenHeight)
        val isClamped = widthPx > screenWidth || heightPx > screenHeight
        val placed = coordinates?.let {
            Coordinates(it.x.coerceIn(0, screenWidth - shownWidth), it.y.coerceIn(0, screenHeight - shownHeight))
        }
        return if (isClamped) {
            MaxSizeResult(shownWidth, shownHeight, true, placed)
        } else {
            MaxSizeResult(width, height, false, placed)
        }
    }

    /**
     * The largest (width, height) with the creative's aspect ratio that fits the box.
     */
    fun getAdDimensions(width: Int, height: Int, adWidth: Int, adHeight: Int): Pair<Int, Int> {
        if (adWidth <= 0 || adHeight <= 0) return Pair(width, height)
        val scale = minOf(width.toDouble() / adWidth, height.toDouble() / adHeight)
        return Pair((adWidth * scale).toInt(), (adHeight * scale).toInt())
    }

    override fun onDetachedFromWindow() {
        coroutineScope.cancel()
        super.onDetachedFromWindow()
    }

    internal fun reportError(error: OsmosError, cause: Throwable? = null) {
        errorCallback?.onError(error.code, error.message, ExceptionHandler(error, cause))
    }

    private fun extensionOf(ad: BaseAd): String {
        val url = when (ad) {
            is ImageAd -> ad.elements.value
            is VideoAd -> ad.elements.value
            is MultiAd -> ad.elements.value
            else -> ""
        }
        return Uri.parse(url).lastPathSegment.orEmpty().substringAfterLast('.', "").lowercase()
    }

    private fun isClassAvailable(name: String): Boolean = try {
        Class.forName(name)
        true
    } catch (e: ClassNotFoundException) {
        false
    }

    private companion object {
        val IMAGE_EXTENSIONS = setOf("png", "jpg", "jpeg", "gif", "webp", "bmp")
        val VIDEO_EXTENSIONS = setOf("mp4", "webm", "mkv", "3gp", "mov")
    }
}
