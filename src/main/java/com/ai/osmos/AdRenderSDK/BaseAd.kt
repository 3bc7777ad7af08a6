/*
 * Declares type, crt, cli_ubid and metadata that each subclass supplies.
 */
package com.ai.osmos.AdRenderSDK

abstract class BaseAd {
    abstract val elementsType: AdType
    abstract val crt: String?
    abstract val cli_ubid: String?
    abstract val adMetadata: Map<String, Any>?
}
