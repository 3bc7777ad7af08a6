package com.ai.osmos.AdRenderSDK

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import com.ai.osmos.utils.ErrorCallback
import com.ai.osmos.utils.OsmosError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@SuppressLint("ViewConstructor")
class MultiAdCarouselView(
    context: Context,
    adData: Map<String, Any>,
    private val width: Int? = null,
    private val height: Int? = null,
    attrs: AttributeSet? = null,
    errorCallback: ErrorCallback? = null
) : BaseAdView(context, attrs) {
    
    // Uses the coroutineScope that BaseAdView provides
    private val adTracker = AdTracker(coroutineScope)
    private val carouselLoader = CarouselLoader(coroutineScope, adTracker)
    
    /**
     * Callbacks are wired to the children before the first load starts, so its errors can reach
     * them.
     */
    init {
        // Set the error callback (managed in one place)
        errorCallback?.let {
            setErrorCallback(it)
            // Pass the error callback on to the child components
            adTracker.setErrorCallback(it)
            carouselLoader.setErrorCallback(it)
        }
        
        // If ad data is given at construction, load it right away
        if (adData.isNotEmpty()) {
            loadAd(adData, context)
        } else {
            showEmptyView(context)
        }
    }
    
    /**
     * Clears all error callbacks.
     */
    private fun clearAllErrorCallbacks() {
        carouselLoader.clearErrorCallback()
        adTracker.setErrorCallback(null)
        clearErrorCallback()
    }

    /**
     * Loads the ad data and renders the carousel view.
     */
    override fun loadAd(adData: Map<String, Any?>, context: Context) {
        // Runs synchronously, so the previous carousel disappears before the new one is built.
        removeAllViews()
        
        coroutineScope.launch(Dispatchers.IO) {
            try {
                // Show the empty view when RecyclerView is not available
                if (!isRecyclerViewAvailable) {
                    showEmptyView(context)
                    return@launch
                }

                // Only the List type is checked here; element types are erased, so a wrong element
                // fails later inside rendering and lands in the catch below.
                val multiAds = adData["ad"] as? List<MultiAd>
                if (multiAds == null) {
                    showEmptyView(context)
                    return@launch
                }

                // Building the carousel and adding it touch the view tree, so they run on the main
                // thread.
                withContext(Dispatchers.Main) {
                    // CarouselLoader handles both loading and rendering
                    val carouselView = carouselLoader.renderMultiAdCarouselView(
                        context = context,
                        width = width,
                        height = height,
                        multiAds = multiAds,
                        adClickedListener = adClickedListener
                    )
                    addView(carouselView)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                reportError(OsmosError.UNKNOWN, e)
                withContext(Dispatchers.Main) {
                    showEmptyView(context)
                }
            }
        }
    }

    /**
     * Loads the ad data and renders the carousel view (Activity mode, not handled).
     */
    override fun loadAd(adData: Map<String, Any?>, activity: Activity) {
        // Activity mode is not handled
    }

    /**
     * Releases players and drops callbacks so none outlive the detached view.
     */
    override fun onDetachedFromWindow() {
        // Release all player instances
        carouselLoader.releaseAllPlayers()

        // Clear all error callbacks
        clearAllErrorCallbacks()

        super.onDetachedFromWindow()
    }
}
