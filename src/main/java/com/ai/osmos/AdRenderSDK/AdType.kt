/*
 * Matches type strings to an AdType ignoring case, so "video" gives VIDEO, and null or unknown
 * text gives UNKNOWN.
 */
package com.ai.osmos.AdRenderSDK

enum class AdType {
    IMAGE, VIDEO, CAROUSEL, MULTI_AD, UNKNOWN;

    companion object {
        fun fromString(type: String?): AdType {
            return when (type?.uppercase()) {
                "IMAGE" -> IMAGE
                "VIDEO" -> VIDEO
                "CAROUSEL" -> CAROUSEL
                "MULTI_AD" -> MULTI_AD
                else -> UNKNOWN
            }
        }
    }
}
