/*
 * Shows an interstitial ad popup from an ad data map: at construction it either starts loading or
 * shows the empty view. Loading reads the "ad" entry off the main thread and filters it by
 * creative type. It then switches to the main thread to check the image or video elements, work
 * out a size and close delay, and pass everything to InterstitialLoader.showPopup. The tracker and
 * loader share the view's coroutineScope. Error callbacks set in init go to all three objects and
 * are cleared on detach, after the loader's cleanup.
 */
package com.ai.osmos.AdRenderSDK

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import com.ai.osmos.utils.ConfigManager
import com.ai.osmos.utils.ErrorCallback
import com.ai.osmos.utils.OsmosError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class InterstitialAdView @JvmOverloads constructor(
    context: Context,
    adData: Map<String, Any>,
    private val width: Int? = null,
    private val height: Int? = null,
    private val alignment: Int = Gravity.CENTER,
    private var coordinates: Coordinates? = Coordinates(0, 0),
    attrs: AttributeSet? = null,
    errorCallback: ErrorCallback? = null
) : BaseAdView(context, attrs) {

    /**
     * The tracker is also passed to the loader below, so both use one tracker.
     */
    private val adTracker = AdTracker(coroutineScope)
    private val interstitialLoader = InterstitialLoader(coroutineScope, adTracker)

    /**
     * Runs after the property initializers above, so the tracker and loader already exist here. A
     * null errorCallback leaves all three callbacks unchanged, and an empty map shows the empty
     * view without launching a coroutine.
     */
    init {
        errorCallback?.let {
            this.errorCallback = it
            adTracker.errorCallback = it
            interstitialLoader.errorCallback = it
        }
        if(adData.isNotEmpty()) loadAd(adData, context) else showEmptyView(context)
    }
    
    /**
     * Clears the loader's, the tracker's and the view's own callbacks, so later work does not
     * report to a listener of a detached view.
     */
    private fun clearAllErrorCallbacks() {
        interstitialLoader.clearErrorCallback()
        adTracker.errorCallback = null
        clearErrorCallback()
    }
    
    override fun onDetachedFromWindow() {
        // The loader cleanup runs first, then the callbacks are cleared, and super is called last.
        interstitialLoader.cleanup()
        clearAllErrorCallbacks()
        super.onDetachedFromWindow()
    }

    /**
     * The Activity overload has an empty body, so only the Context overload below loads anything.
     */
    override fun loadAd(adData: Map<String, Any?>, activity: Activity) {}
    
    override fun loadAd(adData: Map<String, Any?>, context: Context) {
        // Parsing runs on Dispatchers.IO, and each showEmptyView or popup call is wrapped in
        // withContext(Dispatchers.Main).
        coroutineScope.launch(Dispatchers.IO) {
            try {
                val ad = adData["ad"] as? BaseAd

                if (ad == null) {
                    withContext(Dispatchers.Main) { showEmptyView(context) }
                    return@launch
                }

                val cliUbid = getCliUbid(ad)

                // The ad is rejected only when its crt is neither a supported image creative nor a
                // supported video creative.
                if(!isSupportedCrtImage(ad.crt) && !isSupportedCrtVideo(ad.crt)){
                    withContext(Dispatchers.Main) { showEmptyView(context) }
                    return@launch
                }
            
                withContext(Dispatchers.Main) {
                    when (ad.elementsType) {
                        AdType.IMAGE -> {
                            val imageAd = ad as? ImageAd
                            // A failed cast, null elements or an empty value all give the empty
                            // view. return@withContext leaves only this main-thread block, and the
                            // launched coroutine then ends.
                            if (imageAd?.elements?.value.isNullOrEmpty()) {
                                showEmptyView(context)
                                return@withContext
                            }
                            if (!isSupportedImageFormat(ad)) {
                                showEmptyView(context)
                                return@withContext
                            }
                            
                            // Size limit precedence: constructor value, then element size. For
                            // example, with width null and element width 300, maxWidth is 300.
                            val maxHeight = this@InterstitialAdView.height ?: imageAd.elements.height
                            val maxWidth = this@InterstitialAdView.width ?: imageAd.elements.width
                            
                            // The adjusted coordinates are written back to the coordinates field,
                            // so a later load on this view starts from them rather than the
                            // constructor value.
                            val layoutResult = setMaxHeightWidth(maxHeight, maxWidth, coordinates)
                            coordinates = layoutResult.coordinates
                            val adWidth = imageAd.elements.width
                            val adHeight = imageAd.elements.height
                            // Combines the layout result's bounds with the element's own width and
                            // height to get the size passed to the popup.
                            val (finalAdWidth, finalAdHeight) = getAdDimensions(layoutResult.finalWidth, layoutResult.finalHeight, adWidth, adHeight)
                            
                            // Falls back to the configured close delay, then to 5 seconds
                            val closeButtonSec = imageAd.elements.close_button_sec
                                ?: ConfigManager.config.displayAds?.closeButtonSec ?: 5
                            // showPopup takes height before width, which is the reverse of
                            // getAdDimensions.
                            interstitialLoader.showPopup(context, imageAd, cliUbid, finalAdHeight, finalAdWidth, alignment, coordinates, layoutResult.isClamped, adClickedListener, closeButtonSec)
                        }
                        
                        // Follows the same steps as the image branch, but with VideoAd elements
                        // and the video format check.
                        AdType.VIDEO -> {
                            val videoAd = ad as? VideoAd
                            if (videoAd?.elements?.value.isNullOrEmpty()) {
                                showEmptyView(context)
                                return@withContext
                            }
                            if (!isSupportedVideoFormat(ad)) {
                                showEmptyView(context)
                                return@withContext
                            }
                            
                            val maxHeight = this@InterstitialAdView.height ?: videoAd.elements.height
                            val maxWidth = this@InterstitialAdView.width ?: videoAd.elements.width
                            
                            val layoutResult = setMaxHeightWidth(maxHeight, maxWidth, coordinates)
                            coordinates = layoutResult.coordinates
                            val adWidth = videoAd.elements.width
                            val adHeight = videoAd.elements.height
                            val (finalAdWidth, finalAdHeight) = getAdDimensions(layoutResult.finalWidth, layoutResult.finalHeight, adWidth, adHeight)
                            
                            // Falls back to the configured close delay, then to 5 seconds
                            val closeButtonSec = videoAd.elements.close_button_sec
                                ?: ConfigManager.config.displayAds?.closeButtonSec ?: 5
                            interstitialLoader.showPopup(context, videoAd, cliUbid, finalAdHeight, finalAdWidth, alignment, coordinates, layoutResult.isClamped, adClickedListener, closeButtonSec)
                        }
                        
                        else -> showEmptyView(context)
                    }
                }
            } catch (e: CancellationException) {
                // CancellationException is itself an Exception, so this catch must come first.
                // Without it, cancelling the scope would be reported as an UNKNOWN error.
                throw e
            } catch (e: Exception) {
                // Any failure goes to the error callback and ends in the empty view.
                reportError(OsmosError.UNKNOWN, e)
                // The empty view is shown on the main thread, the same as on every other failure
                // path.
                withContext(Dispatchers.Main) { showEmptyView(context) }
            }
        }
    }
}
