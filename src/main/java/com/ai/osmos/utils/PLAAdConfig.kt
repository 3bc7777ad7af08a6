package com.ai.osmos.utils

/**
 * Data class for PLA ad configuration
 */
data class PLAAdConfig(
    val domainUri: String,
    val connectionTimeout: Int?
)
