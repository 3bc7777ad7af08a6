package com.ai.osmos.utils

/**
 * Data class for register event configuration
 */
data class RegisterEventConfig(
    val domainUri: String,
    val connectionTimeout: Int?,
    val videoProgressSec: Int?
)
