package com.ai.osmos.AdRenderSDK

/**
 * One product of an ad's landing page.
 */
data class LandingProductList(
    val sku_id: String
)
