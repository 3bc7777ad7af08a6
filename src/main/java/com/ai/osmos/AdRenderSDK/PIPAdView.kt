/*
 * Shows a picture-in-picture video ad over an activity, built from the "ad" entry of an ad-data
 * map. The constructor passes one error callback to the view, its tracker and its loader, then
 * either starts loading or shows the empty view. Loading runs on the IO dispatcher, where it
 * checks the ad, works out bounds and clamps them. It then moves to the main thread to hand the ad
 * to the loader. Detaching from the window cleans up the loader and drops every callback.
 */
package com.ai.osmos.AdRenderSDK

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import com.ai.osmos.utils.ConfigManager
import com.ai.osmos.utils.ErrorCallback
import com.ai.osmos.utils.OsmosError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PIPAdView
@JvmOverloads constructor(
    activity: Activity,
    adData: Map<String, Any?>,
    internal var width: Int? = null,
    internal var height: Int? = null,
    internal var coordinates: Coordinates? = Coordinates(0,0),
    attrs: AttributeSet? = null,
    errorCallback: ErrorCallback? = null
) : BaseAdView(activity, attrs) {

    private val adTracker = AdTracker(coroutineScope)
    // The loader shares this view's coroutine scope and the same tracker instance, so loader work
    // and tracking both run in the view's scope.
    internal val pipLoader = PIPLoader(coroutineScope,adTracker)

    // Callbacks are registered before loading starts, so failures during the first load can reach
    // the caller.
    init {
        errorCallback?.let {
            setErrorCallback(it)
            adTracker.setErrorCallback(it)
            pipLoader.setErrorCallback(it)
        }
        // An empty map never starts a coroutine and goes straight to the empty view.
        if(adData.isNotEmpty()){
            loadAd(adData,activity)
        }else{
            showEmptyView(activity)
        }
    }

    private fun clearAllErrorCallbacks() {
        pipLoader.clearErrorCallback()
        adTracker.setErrorCallback(null)
        clearErrorCallback()
    }

    override fun onDetachedFromWindow() {
        // The loader is cleaned up and callbacks cleared before the superclass detach runs, so no
        // error is reported to a detached caller.
        pipLoader.cleanUp()
        clearAllErrorCallbacks()
        super.onDetachedFromWindow()
    }

    override fun loadAd(adData: Map<String, Any?>,context: Context) {
    }

    override fun loadAd(adData: Map<String, Any?>, activity: Activity) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                // A safe cast turns a missing or non-VideoAd entry into null, which takes the
                // empty-view branch and not the catch block.
                val ad = adData["ad"] as? VideoAd

                if (ad != null && isSupportedVideoFormat(ad)) {
                    val cliUbid = getCliUbid(ad)
                    if (isSupportedCrtVideo(ad.crt)) {
                        val screenDimensions = getScreenHeightWidth()
                        val screenWidth = screenDimensions.first
                        val screenHeight = screenDimensions.second

                        // Configure maximum dimensions
                        val maxHeight = height ?: ConfigManager.config.displayAds?.pipAdHeight ?: screenHeight
                        val maxWidth = width ?: ConfigManager.config.displayAds?.pipAdWidth ?: screenWidth
                        val boundsResult = setMaxHeightWidth(maxHeight, maxWidth, coordinates)
                        // The clamped coordinates overwrite the field, so later reads of
                        // coordinates see the adjusted position.
                        coordinates = boundsResult.coordinates
                        // Calculate actual dimensions from the clamped bounds
                        val finalParentMaxWidth = ConfigManager.config.displayAds?.pipAdWidth ?: screenWidth
                        val finalParentMaxHeight = ConfigManager.config.displayAds?.pipAdHeight ?: screenHeight
                        val dimensions = getAdDimensions(
                            boundsResult.finalWidth,boundsResult.finalHeight,finalParentMaxWidth,finalParentMaxHeight
                        )

                        // Show PIP on main thread
                        withContext(Dispatchers.Main) {
                            // isClamped tells the loader whether the requested bounds were
                            // clamped.
                            pipLoader.showPIP(
                                activity = activity,
                                ad = ad,
                                cliUbid = cliUbid,
                                width = dimensions.first,
                                height = dimensions.second,
                                coordinates = coordinates,
                                isClamped = boundsResult.isClamped,
                                adClickListener = adClickedListener
                            )
                        }
                    } else {
                        showEmptyView(context)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        showEmptyView(activity)
                    }
                }
            } catch (e: CancellationException) {
                // Rethrowing cancellation lets the coroutine stop normally instead of being
                // reported as an unknown error.
                throw e
            } catch (e: Exception) {
                // Any failure while loading goes to the error callback and ends in the empty view.
                reportError(OsmosError.UNKNOWN, e)
                withContext(Dispatchers.Main) {
                    showEmptyView(activity)
                }
            }
        }
    }
}
