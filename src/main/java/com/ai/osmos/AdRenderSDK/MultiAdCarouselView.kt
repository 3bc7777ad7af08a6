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
    
    // 使用父类提供的 coroutineScope
    private val adTracker = AdTracker(coroutineScope)
    private val carouselLoader = CarouselLoader(coroutineScope, adTracker)
    
    /**
     * Callbacks are wired to the children before the first load starts, so its errors can reach
     * them.
     */
    init {
        // 设置错误回调（统一管理）
        errorCallback?.let {
            setErrorCallback(it)
            // 将错误回调传递给子组件
            adTracker.setErrorCallback(it)
            carouselLoader.setErrorCallback(it)
        }
        
        // 如果初始化时提供了 ad 数据，直接加载
        if (adData.isNotEmpty()) {
            loadAd(adData, context)
        } else {
            showEmptyView(context)
        }
    }
    
    /**
     * 清除所有错误回调
     */
    private fun clearAllErrorCallbacks() {
        carouselLoader.clearErrorCallback()
        adTracker.setErrorCallback(null)
        clearErrorCallback()
    }

    /**
     * 加载广告数据并渲染轮播视图
     */
    override fun loadAd(adData: Map<String, Any?>, context: Context) {
        // Runs synchronously, so the previous carousel disappears before the new one is built.
        removeAllViews()
        
        coroutineScope.launch(Dispatchers.IO) {
            try {
                // recyclerView 不可用时显示空视图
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
                    // 使用 CarouselLoader 统一处理加载和渲染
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
     * 加载广告数据并渲染轮播视图（Activity 模式，不处理）
     */
    override fun loadAd(adData: Map<String, Any?>, activity: Activity) {
        // 不处理 Activity 模式
    }

    /**
     * Releases players and drops callbacks so none outlive the detached view.
     */
    override fun onDetachedFromWindow() {
        // 释放所有播放器实例
        carouselLoader.releaseAllPlayers()

        // 清理所有错误回调
        clearAllErrorCallbacks()

        super.onDetachedFromWindow()
    }
}
