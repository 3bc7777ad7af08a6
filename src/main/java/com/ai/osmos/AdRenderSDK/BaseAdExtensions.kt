/*
 * Turns ads into string-keyed maps. toMap takes the shared BaseAd fields, reads client_id, au,
 * rank and uclid from the four known subtypes, and adds element data. It then drops top-level null
 * entries.
 */
package com.ai.osmos.AdRenderSDK

/**
 * Null values stay in this nested map, because the filter in toMap only removes top-level entries.
 */
internal fun mapAdElement(element: AdElement): Map<String, Any?> = mapOf(
    "value" to element.value,
    "height" to element.height,
    "width" to element.width,
    "type" to element.type,
    "destination_url" to element.destination_url,
    "landing_product_list" to element.landing_product_list,
    "video_progress_sec" to element.video_progress_sec,
    "close_button_sec" to element.close_button_sec
)

// Converts any BaseAd subtype to Map
internal fun BaseAd.toMap(): Map<String, Any> {
    // For any other BaseAd subclass, the four subtype-only keys are null and are later removed,
    // leaving only the shared fields.
    val baseMap = mutableMapOf<String, Any?>().apply {
        put("client_id", when (this@toMap) {
            is ImageAd -> client_id
            is VideoAd -> client_id
            is CarouselAd -> client_id
            is MultiAd -> client_id
            else -> null
        })
        put("au", when (this@toMap) {
            is ImageAd -> au
            is VideoAd -> au
            is CarouselAd -> au
            is MultiAd -> au
            else -> null
        })
        put("rank", when (this@toMap) {
            is ImageAd -> rank
            is VideoAd -> rank
            is CarouselAd -> rank
            is MultiAd -> rank
            else -> null
        })
        put("uclid", when (this@toMap) {
            is ImageAd -> uclid
            is VideoAd -> uclid
            is CarouselAd -> uclid
            is MultiAd -> uclid
            else -> null
        })
        put("crt", crt)
        put("cli_ubid", cli_ubid)
        put("adMetadata", adMetadata)
        put("elementsType", elementsType.name)
    }

    // For example, a VideoAd whose crt is null loses its "crt" key, but a null width inside
    // "elements" is kept.
    return when (this) {
        is ImageAd -> baseMap.apply { put("elements", mapAdElement(elements)) }
        is VideoAd -> baseMap.apply { put("elements", mapAdElement(elements)) }
        is CarouselAd -> baseMap.apply {
            // Carousels store their cards under "carousel_cards" instead of "elements". Each
            // card's media keeps only value, height, width and type.
            put("carousel_cards", elements.carousel_cards.map { card ->
                mapOf(
                    "media" to mapOf(
                        "value" to card.media.value,
                        "height" to card.media.height,
                        "width" to card.media.width,
                        "type" to card.media.type
                    ),
                    "destination_url" to card.destination_url
                )
            })
        }
        is MultiAd -> baseMap.apply { put("elements", mapAdElement(elements)) }
        else -> baseMap
    }.filterValues { it != null } as Map<String, Any> // Remove null values
}

internal fun List<MultiAd>.toMapList(): List<Map<String, Any?>> = map { it.toMap() }
