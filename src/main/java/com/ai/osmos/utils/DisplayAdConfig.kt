/*
 * Holds display ad settings parsed from the display_ads section.
 */
package com.ai.osmos.utils

data class DisplayAdConfig(
    val domainUri: String,
    val connectionTimeout: Int?,
    val closeButtonSec: Int?,
    val pipAdHeight: Int?,
    val pipAdWidth: Int?
)
