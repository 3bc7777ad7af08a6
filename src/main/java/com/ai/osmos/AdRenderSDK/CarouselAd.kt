/*
 * Carousel ad data that CarouselAdView takes from the map's "ad" entry and renders from its cards.
 */
package com.ai.osmos.AdRenderSDK

data class CarouselAd(
    val client_id: Long,
    val au: String,
    val rank: Int,
    val click_tracking_url: String,
    val impression_tracking_url: String,
    val uclid: String,
    override val crt: String,
    val elements: CarouselAdElementsWrapper,
    override val adMetadata: Map<String, Any>? = null,
    override val cli_ubid: String? = ""
) : BaseAd() {
    /**
     * Always CAROUSEL, since it is not a constructor parameter.
     */
    override val elementsType: AdType = AdType.CAROUSEL
}
