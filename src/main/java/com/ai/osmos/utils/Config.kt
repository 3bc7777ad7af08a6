/*
 * Holds the client id, the debug flag and optional per-feature ad settings.
 */
package com.ai.osmos.utils

data class Config(
    val clientId: String,
    val debug: Boolean,
    val displayAds: DisplayAdConfig?,
    val plaAds: PLAAdConfig?,
    val registerEvent: RegisterEventConfig?
)
