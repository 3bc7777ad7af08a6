/*
 * Holds one ranked multi-ad record with tracking URLs, an ad element and optional metadata, as a
 * BaseAd subtype.
 */
package com.ai.osmos.AdRenderSDK

data class MultiAd(
    val client_id: Long,
    val au: String,
    val rank: Int,
    val click_tracking_url: String,
    val impression_tracking_url: String,
    val uclid: String,
    override val crt: String,
    val elements: AdElement,
    override val adMetadata: Map<String, Any>? = null,
    override val cli_ubid: String? = ""
): BaseAd() {
    /**
     * Constant, so every MultiAd reports MULTI_AD whatever its data.
     */
    override val elementsType: AdType = AdType.MULTI_AD
}
