package com.ai.osmos.AdRenderSDK

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import com.ai.osmos.utils.ErrorCallback
import com.ai.osmos.utils.OsmosError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * CarouselAdView is a custom view that displays a carousel of ads.
 * It extends BaseAdView and provides a carousel view for displaying ads.
 *
 * @param context The context used for the view.
 * @param adData The ad data in map format; the ad itself is read from the "ad" key.
 * @param width Optional width passed to the carousel renderer.
 * @param height Optional height passed to the carousel renderer.
 * @param attrs The attribute set used for the view, typically passed from XML inflation or null for programmatic creation.
 * @param errorCallback Optional callback that receives errors from the view, its tracker and its loader.
 *
 * Example usage:
 * ```kotlin
 * val adData = mapOf("ad" to carouselAd)
 * val carouselAdView = CarouselAdView(context, adData, width = 500, height = 500)
 * ```
 */
class CarouselAdView(
    context: Context,
    adData: Map<String, Any?>,
    private val width: Int? = null,
    private val height: Int? = null,
    attrs: AttributeSet? = null,
    errorCallback: ErrorCallback? = null
) : BaseAdView(context, attrs) {
    /**
     * The internal ad tracker for impression and viewability tracking.
     */
    private val adTracker: AdTracker = AdTracker(coroutineScope)
    
    /**
     * Internal loader that orchestrates asynchronous carousel loading operations.
     */
    private val carouselLoader: CarouselLoader = CarouselLoader(coroutineScope, adTracker)
    
    /**
     * Loading starts during construction, so an ad begins rendering as soon as the view is built.
     */
    init {
        // Share the provided error callback with the view, its tracker and its loader.
        errorCallback?.let { callback ->
            this.errorCallback = callback
            adTracker.errorCallback = callback
            carouselLoader.errorCallback = callback
        }
        
        // An empty map shows the empty view without launching any coroutine.
        if (adData.isNotEmpty()) {
            loadAd(adData, context)
        } else {
            showEmptyView(context)
        }
    }
    
    /**
     * Clears all error callbacks from child components.
     */
    private fun clearAllErrorCallbacks() {
        carouselLoader.clearErrorCallback()
        adTracker.errorCallback = null
        clearErrorCallback()
    }
    
    /**
     * Old content is removed before the launch, so it disappears even if the new ad later fails.
     */
    override fun loadAd(adData: Map<String, Any?>, context: Context) {
        // Clear existing content
        removeAllViews()
        
        // Validate the ad in the background, then render it on the main thread.
        coroutineScope.launch(context = Dispatchers.IO) {
            try {
                // Each failed check shows the empty view and returns instead of throwing.
                if (!isRecyclerViewAvailable) {
                    showEmptyView(context)
                    return@launch
                }

                // A missing "ad" key, a null value or a value that is not a BaseAd all end here.
                val ad = adData["ad"] as? BaseAd ?: run {
                    showEmptyView(context)
                    return@launch
                }

                val cliUbid = getCliUbid(ad)

                // Only creatives whose crt is a supported carousel type get past this point.
                if (!isSupportedCrtCarousel(crt = ad.crt)) {
                    showEmptyView(context = context)
                    return@launch
                }

                // Views can only be added on the Android main thread, hence the switch from IO.
                withContext(Dispatchers.Main) {
                    // Render the carousel ad
                    val carouselAd = ad as? CarouselAd
                    // A supported crt on an object that is not a CarouselAd still gets the empty
                    // view.
                    if (carouselAd != null) {
                        val carouselView = carouselLoader.renderCarouselView(
                            context = context,
                            width = width,
                            height = height,
                            cliUbid = cliUbid,
                            carouselCards = carouselAd.elements.carousel_cards,
                            carouselAd = carouselAd,
                            onItemClicked = itemClickedListener
                        )
                        this@CarouselAdView.addView(carouselView)
                    } else {
                        showEmptyView(context)
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any exception from the checks or from rendering goes to the error callback and
                // ends in the empty view.
                reportError(OsmosError.UNKNOWN, e)
                showEmptyView(context)
            }
        }
    }
    
    override fun loadAd(adData: Map<String, Any?>, activity: Activity) {
        return
    }
    
    /**
     * Releases all video players and clears error callbacks when the view is detached.
     */
    override fun onDetachedFromWindow() {
        // Players are released before the callbacks are dropped and before the superclass detach
        // runs.
        carouselLoader.releaseAllPlayers()
        clearAllErrorCallbacks()
        super.onDetachedFromWindow()
    }

}
