/*
 * One carousel card: its media and the URL it links to.
 */
package com.ai.osmos.AdRenderSDK

data class CarouselAdElement(
    val media: MediaElement,
    val destination_url: String
)
