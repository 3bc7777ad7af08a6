/*
 * Renders a single image or video banner ad inside a frame view built on BaseAdView. Construction
 * passes an optional error callback to the base view, the tracker and the video loader. It then
 * either starts loading the ad map or shows the empty view. Loading reads and checks the ad on an
 * IO coroutine, then switches to Main to clear old children, size the element and add the view
 * made by the matching loader. Click and view-load events are forwarded to the base class
 * listeners. Detaching from the window releases players and clears listeners and callbacks.
 */
package com.ai.osmos.AdRenderSDK

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import com.ai.osmos.utils.ErrorCallback
import com.ai.osmos.utils.OsmosError
import com.ai.osmos.utils.ViewUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The constructor needs an ad map, so the standard (Context, AttributeSet) view constructor does
 * not exist and the view cannot be inflated from XML alone.
 */
@SuppressLint("ViewConstructor")
class BannerAdView @JvmOverloads constructor(
    context: Context,
    adData: Map<String, Any?>,
    private var width: Int? = null,
    private var height: Int? = null,
    attrs: AttributeSet? = null,
    errorCallback: ErrorCallback? = null
) : BaseAdView(context, attrs) {

    /**
     * All three helpers are built on the base view's coroutineScope, and both loaders receive the
     * same tracker.
     */
    private val adTracker = AdTracker(coroutineScope)
    private val imageLoader = ImageLoader(coroutineScope, adTracker)
    private val videoLoader = VideoLoader(coroutineScope, adTracker)
    /**
     * Kotlin runs property initializers and init blocks in declaration order, so the tracker and
     * loaders already exist when loadAd is called here.
     */
    init {
        errorCallback?.let {
            setErrorCallback(it)
            adTracker.setErrorCallback(it)
            videoLoader.setErrorCallback(it)
        }

        // An empty map shows the empty view at once. A non-empty map without a usable ad also ends
        // at the empty view, but later, from inside the coroutine.
        if (adData.isNotEmpty()) {
            loadAd(adData, context)
        } else {
            showEmptyView(context)
        }
    }

    /**
     * Undoes the wiring done in init; the tracker is cleared by passing null.
     */
    private fun clearAllErrorCallbacks() {
        videoLoader.clearErrorCallback()
        adTracker.setErrorCallback(null)
        clearErrorCallback()
    }

    override fun loadAd(adData: Map<String, Any?>, context: Context) {
        // Checks run on IO, and every change to the view hierarchy is wrapped in
        // withContext(Dispatchers.Main).
        coroutineScope.launch(Dispatchers.IO) {
            try {
                // A missing key or a value of another type both give null through the safe cast.
                val ad = adData["ad"] as? BaseAd
                if (ad == null) {
                    withContext(Dispatchers.Main) {
                        showEmptyView(context)
                    }
                } else {
                    // Computed once and passed to whichever loader handles the ad.
                    val cliUbid = getCliUbid(ad)

                    // Check for supported CRT types
                    if (!isSupportedCrtImage(ad.crt) && !isSupportedCrtVideo(ad.crt)) {
                        // Both CRT checks must fail to reject the ad. Passing either one is
                        // enough, and elementsType then picks the branch.
                        withContext(Dispatchers.Main) {
                            showEmptyView(context)
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            // Clears any earlier ad, so a repeated load replaces the content
                            // instead of stacking views.
                            removeAllViews()

                            when (ad.elementsType) {
                                AdType.IMAGE -> {
                                    val imageAd = ad as? ImageAd
                                    val imageElement = imageAd?.elements

                                    // A failed cast, missing elements or an empty element value
                                    // all fall back to the empty view.
                                    if (imageAd == null || imageElement == null || imageElement.value.isEmpty()) {
                                        showEmptyView(context)
                                    } else if (!isSupportedImageFormat(ad)) {
                                        showEmptyView(context)
                                    } else {
                                        // Sizes given to the constructor override the element's
                                        // own. With width 300 passed and a 320x50 element, this
                                        // gives 50 and 300, before setMaxHeightWidth is applied.
                                        val adHeightDp = height ?: imageElement.height
                                        val adWidthDp = width ?: imageElement.width
                                        val maxDimensions = setMaxHeightWidth(adHeightDp, adWidthDp, null)

                                        val dimensions = getAdDimensions(
                                            width = maxDimensions.finalWidth,
                                            height = maxDimensions.finalHeight,
                                            adWidth = imageElement.width,
                                            adHeight = imageElement.height
                                        )

                                        val layoutWidth = dimensions.first
                                        val layoutHeight = dimensions.second

                                        // The clamp flag is passed on because clamped sizes are
                                        // not treated as dp values, as the video branch's layout
                                        // params show.
                                        val imageView = imageLoader.createImageView(
                                            context,
                                            layoutWidth,
                                            layoutHeight,
                                            maxDimensions.isClamped
                                        )
                                        // Registered before loadImage is called.
                                        imageLoader.setViewLoadListener { loadedAd, loadedCliUbid -> onViewLoadListener?.invoke(loadedAd, loadedCliUbid) }
                                        
                                        // The trailing lambda is the click handler; it reports the
                                        // ad as a map.
                                        imageLoader.loadImage(imageAd, imageView, cliUbid, false) {
                                            adClickedListener?.invoke(imageAd.toMap())
                                        }
                                        addView(imageView)
                                    }
                                }
                                AdType.VIDEO -> {
                                    val videoAd = ad as? VideoAd
                                    val videoElement = videoAd?.elements

                                    if (videoAd == null || videoElement == null || videoElement.value.isEmpty()) {
                                        showEmptyView(context)
                                    } else if (!isSupportedVideoFormat(ad)) {
                                        showEmptyView(context)
                                    } else {
                                        val adHeightDp = height ?: videoElement.height
                                        val adWidthDp = width ?: videoElement.width
                                        val maxDimensions = setMaxHeightWidth(adHeightDp, adWidthDp, null)

                                        val dimensions = getAdDimensions(
                                            width = maxDimensions.finalWidth,
                                            height = maxDimensions.finalHeight,
                                            adWidth = videoElement.width,
                                            adHeight = videoElement.height
                                        )

                                        val layoutWidth = dimensions.first
                                        val layoutHeight = dimensions.second

                                        // Sizes are passed in dp, unconverted. The trailing lambda
                                        // forwards clicks with the ad's map form.
                                        val videoView = videoLoader.createVideoView(
                                            context = context,
                                            videoAd = videoAd,
                                            isClamped = maxDimensions.isClamped,
                                            widthDp = layoutWidth,
                                            heightDp = layoutHeight,
                                            cliUbid = cliUbid
                                        ) {
                                            adClickedListener?.invoke(videoAd.toMap())
                                        }
                                        videoLoader.setViewLoadListener { loadedAd, loadedCliUbid -> onViewLoadListener?.invoke(loadedAd, loadedCliUbid) }
                                        // Clamped sizes are used as pixel values directly.
                                        // Unclamped sizes are treated as dp and converted with
                                        // ViewUtils.dpToPx.
                                        val layoutParams = FrameLayout.LayoutParams(
                                            if (maxDimensions.isClamped) layoutWidth else ViewUtils.dpToPx(context, layoutWidth),
                                            if (maxDimensions.isClamped) layoutHeight else ViewUtils.dpToPx(context, layoutHeight)
                                        ).apply {
                                            // Centers the video inside the frame when the frame is
                                            // larger than the video.
                                            gravity = Gravity.CENTER
                                        }
                                        videoView.layoutParams = layoutParams
                                        addView(videoView)
                                    }
                                }
                                else -> showEmptyView(context)
                            }
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation of the scope is not reported as an UNKNOWN error or
                // turned into an empty view.
                throw e
            } catch (e: Exception) {
                // Reported from the IO thread, before switching to Main for the fallback view.
                reportError(OsmosError.UNKNOWN, e)
                withContext(Dispatchers.Main) {
                    showEmptyView(context)
                }
            }
        }
    }

    /**
     * Calls with an Activity leave the view unchanged.
     */
    override fun loadAd(adData: Map<String, Any?>, activity: Activity) {
        // Not used in BannerAdView; only context-based loading is supported
    }

    override fun onDetachedFromWindow() {
        // Release all video resources
        videoLoader.safeReleaseAllPlayers()
        
        // Clear view load listener to prevent memory leaks
        imageLoader.clearViewLoadListener()
        // Runs after the loader cleanup above, so no callback stays attached once the view leaves
        // the window.
        clearAllErrorCallbacks()
        // The base class is notified last, after this view has released its own resources.
        super.onDetachedFromWindow()
    }
}
