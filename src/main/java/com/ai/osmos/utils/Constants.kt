/*
 * Holds shared constants: HTTP timeouts in milliseconds, default second counts, path prefixes,
 * endpoint paths, HTTP method names, a log tag and JSON key names.
 */
package com.ai.osmos.utils

internal object Constants {

    const val CONNECT_TIMEOUT = 10000  // 10 seconds in milliseconds
    const val READ_TIMEOUT = 30000     // 30 seconds in milliseconds
    /**
     * ConfigManager's parsers do not use these defaults and leave a missing close_button_sec or
     * video_progress_sec as 0.
     */
    const val CLOSE_BUTTON_SEC_DEFAULT = 3
    const val VIDEO_PROGRESS_SEC_DEFAULT = 3


    const val CRT_BANNER_VIDEO = "osmos_sdk/video/v1/"
    const val CRT_BANNER_IMAGE = "osmos_sdk/image/v1/"
    const val CRT_CAROUSEL = "osmos_sdk/carousel/v1/"

    // Ad Category
    const val ENDPOINT_DISPLAY_ADS = "/v2/bsda"
    const val ENDPOINT_DISPLAY_ADS_PT = "/v2/bsda/pt"
    const val ENDPOINT_PLA_ADS = "/sda"
    const val ENDPOINT_TPA_ADS = "/sda/v1"

    // Common
    const val ENDPOINT_AD_CLICK = "/aclick"
    const val ENDPOINT_AD_TRACKING = "/events"

    // HTTP Methods
    const val HTTP_GET = "GET"
    const val HTTP_POST = "POST"

    // SDK related Constants
    const val LOG_TAG = "OSMOS"

    // JSON keys
    const val JSON_KEY_STATUS = "status"
    const val JSON_KEY_RESPONSE = "response"
    const val JSON_KEY_ERROR = "error"
    const val JSON_KEY_CODE = "code"
    const val JSON_KEY_DATA = "data"
}
