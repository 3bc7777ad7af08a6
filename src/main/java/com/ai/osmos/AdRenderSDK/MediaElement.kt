package com.ai.osmos.AdRenderSDK

/**
 * The media of one carousel card.
 */
data class MediaElement(
    val value: String,
    val height: Int,
    val width: Int,
    val type: String
)
