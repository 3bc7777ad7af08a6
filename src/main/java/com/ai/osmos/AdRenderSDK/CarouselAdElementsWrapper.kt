/*
 * Wraps the card list that CarouselAdView passes to the carousel renderer.
 */
package com.ai.osmos.AdRenderSDK

data class CarouselAdElementsWrapper(
    val carousel_cards: List<CarouselAdElement>
)
