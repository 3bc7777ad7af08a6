package com.ai.osmos.AdRenderSDK

/**
 * Consolidated ad response data class
 */
public data class AdData(
    val ads: Map<String, List<BaseAd>>,
    // Optional per-type lists
    val imageAdList: List<ImageAd> = emptyList(),
    val videoAdList: List<VideoAd> = emptyList(),
    val carouselAdList: List<CarouselAd> = emptyList()
)
