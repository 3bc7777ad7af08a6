/*
 * Holds one ad creative's content, pixel size and type, plus an optional destination, landing
 * products and timing seconds.
 */
package com.ai.osmos.AdRenderSDK

import com.ai.osmos.utils.Constants

/**
 * If not passed, close_button_sec is 2 and video_progress_sec takes a shared constant.
 */
public data class AdElement(
    val value: String,
    val height: Int,
    val width: Int,
    val type: String,
    val destination_url: String? = null,
    val landing_product_list: List<LandingProductList> = emptyList(),
    val video_progress_sec: Int? = Constants.VIDEO_PROGRESS_SEC_DEFAULT,
    val close_button_sec:Int?=2
)
