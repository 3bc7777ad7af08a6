/*
 * Defines the fixed set of SDK error kinds, each pairing a code string with a default readable
 * message. ExceptionHandler can be built from one of these constants, taking its code and either
 * this message or a custom one, and fromCode maps a code string back to its constant.
 */
package com.ai.osmos.utils

/**
 * Enum representing different types of errors.
 */
enum class OsmosError(val code: String, val message: String) {

    // Request errors
    BAD_URL("ERROR_BAD_URL", "Invalid or malformed URL"),
    INVALID_REQUEST("ERROR_INVALID_REQUEST", "Invalid request format or missing parameters"),
    
    // Response errors
    BAD_RESPONSE("ERROR_BAD_RESPONSE", "Network error or invalid server response"),
    BAD_STATUS("ERROR_BAD_STATUS", "Unsuccessful HTTP status code"),
    FAILED_TO_DECODE_RESPONSE("ERROR_FAILED_TO_DECODE_RESPONSE", "Failed to decode or parse server response"),
    
    // Network errors
    TIMEOUT("ERROR_TIMEOUT", "Request timeout"),
    NETWORK_FAILURE("ERROR_NETWORK_FAILURE", "Network connection failed"),
    
    // Parsing errors
    PARSING_ERROR("ERROR_PARSING_AD_DATA", "Error parsing ad data"),
    
    // Configuration errors
    CONFIGURATION_ERROR("ERROR_CONFIGURATION", "SDK configuration error"),
    /**
     * These three constants report that the parameters for a feature were not supplied when the
     * SDK was initialized, so that feature cannot run.
     */
    DISPLAY_ADS_NOT_CONFIGURED("ERROR_DISPLAY_ADS_NOT_CONFIGURED", "Display Ads parameters not configured at time of SDK initialization"),
    PLA_ADS_NOT_CONFIGURED("ERROR_PLA_ADS_NOT_CONFIGURED", "PLA Ads parameters not configured at time of SDK initialization."),
    REGISTER_EVENT_NOT_CONFIGURED("ERROR_REGISTER_EVENT_NOT_CONFIGURED","Register event parameters not configured at time of SDK initialization"),
    
    // Unknown error
    UNKNOWN("ERROR_UNKNOWN", "Unknown error occurred"),

    /**
     * Each of these four messages names the media3 module the host app must add, so the message
     * alone tells the integrator what to include.
     */
    EXOPLAYER_CORE_MISSING("ERROR_EXOPLAYER_CORE_MISSING", "ExoPlayer core is missing. Please include 'media3-exoplayer' dependency in your app."),
    EXOPLAYER_UI_MISSING("ERROR_EXOPLAYER_UI_MISSING", "ExoPlayer UI module is missing. Please include 'media3-ui' dependency in your app."),
    HLS_SUPPORT_MISSING("ERROR_HLS_SUPPORT_MISSING", "HLS support is missing. Please include 'media3-exoplayer-hls' dependency in your app."),
    DASH_SUPPORT_MISSING("ERROR_DASH_SUPPORT_MISSING", "DASH support is missing. Please include 'media3-exoplayer-dash' dependency in your app."),
    UNSUPPORTED_VIDEO_FORMAT("ERROR_UNSUPPORTED_VIDEO_FORMAT", "Unsupported video format"),

    /**
     * The semicolon ends the constant list, which Kotlin requires before an enum declares further
     * members such as the companion object.
     */
    UNSUPPORTED_IMAGE_FORMAT("ERROR_UNSUPPORTED_IMAGE_FORMAT", "Unsupported image format");


    companion object {
        /**
         * Get OsmosError by code
         */
        fun fromCode(code: String): OsmosError? {
            // Exact, case-sensitive match against code, not against the constant name, so
            // "ERROR_TIMEOUT" gives TIMEOUT while "ERROR_PARSING_ERROR" gives null because that
            // constant's code is "ERROR_PARSING_AD_DATA". Any unknown code also gives null.
            return values().find { it.code == code }
        }
    }
}
