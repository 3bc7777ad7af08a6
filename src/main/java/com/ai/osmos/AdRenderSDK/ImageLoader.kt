/*
 * An ImageView made by createImageView is filled by loadImage. A coroutine in the shared scope
 * downloads and decodes the image on IO. It then switches to Main to set the bitmap and register a
 * pre-draw listener. That listener reports the load and the impression the first time the view is
 * visible on screen, then removes itself. The click listener is attached straight away, before the
 * download finishes, and download errors are only logged.
 */
package com.ai.osmos.AdRenderSDK

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import android.view.Gravity
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import com.ai.osmos.utils.Constants
import com.ai.osmos.utils.ViewUtils
import com.ai.osmos.utils.isVisibleInScreen
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Downloads and shows image ads, and tracks their impression and clicks.
 */
class ImageLoader(
    private val coroutineScope: CoroutineScope,
    private val adTracker: AdTracker
) {
    /**
     * Read only when the impression fires, so a listener set after loadImage but before the view
     * becomes visible is still called.
     */
    private var onViewLoad: ((Map<String, Any>, String) -> Unit)? = null

    fun setViewLoadListener(listener: (Map<String, Any>, String) -> Unit) {
        onViewLoad = listener
    }

    fun clearViewLoadListener() {
        onViewLoad = null
    }

    /**
     * Clamped sizes are already pixels; others are dp.
     */
    fun createImageView(context: Context, width: Int, height: Int, isClamped: Boolean): ImageView {
        // For example, a clamped 300x200 is used as 300x200 px, while an unclamped one is
        // converted from dp.
        return ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                if (isClamped) width else ViewUtils.dpToPx(context, width),
                if (isClamped) height else ViewUtils.dpToPx(context, height),
                Gravity.CENTER
            )
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
    }

    /**
     * Downloads elements.value off the main thread and shows it; the impression is tracked once the
     * view is on screen. A carousel item leaves taps to its card, so it gets no click listener here.
     */
    fun loadImage(
        imageAd: ImageAd,
        imageView: ImageView,
        cliUbid: String,
        isCarouselItem: Boolean,
        onClick: () -> Unit
    ) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                val bitmap = URL(imageAd.elements.value).openStream().use { BitmapFactory.decodeStream(it) }
                withContext(Dispatchers.Main) {
                    imageView.setImageBitmap(bitmap)
                    // Runs before every frame until the view is visible; returning true always
                    // lets the frame draw.
                    imageView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            if (imageView.isVisibleInScreen()) {
                                onViewLoad?.invoke(imageAd.toMap(), cliUbid)
                                adTracker.trackImpression(imageAd.uclid, cliUbid)
                                // Removing itself makes the load callback and the impression fire
                                // at most once per loadImage call.
                                imageView.viewTreeObserver.removeOnPreDrawListener(this)
                            }
                            return true
                        }
                    })
                }
            } catch (e: Exception) {
                // Any failure in the URL, the stream or decoding leaves the view empty; it is
                // logged but not passed to an error callback.
                Log.e(Constants.LOG_TAG, "Error loading image: ${e.message}", e)
            }
        }
        // Set on the calling thread right away, outside the coroutine, so taps are tracked even
        // while the image is still downloading.
        if (!isCarouselItem) {
            imageView.setOnClickListener {
                adTracker.trackAdClick(imageAd.uclid, cliUbid)
                onClick()
            }
        }
    }
}
