package com.ai.osmos.AdRenderSDK

import com.ai.osmos.AdFetcherSDK.AdFetcherSDK
import com.ai.osmos.utils.ErrorCallback
import com.ai.osmos.utils.StandardErrorHandler

/**
 * AdRenderer class
 *
 * Responsibilities:
 * - Fetches the raw data
 * - Uses appropriate parsing utils to convert raw data to structured Ad Maps
 */
public class AdRenderer {
    /**
     * Each AdRenderer owns its own fetcher instance.
     */
    private val adFetcherSDK: AdFetcherSDK = AdFetcherSDK()

    /**
     * Common helper function to reduce redundancy in ad fetching methods
     */
    private suspend fun fetchDisplayAdsWithAuCommon(
        cliUbid: String,
        pageType: String,
        adUnits: String,
        productCount: Int = 1, // Default to 1 for single ad
        targetingParams: Map<String, Any>? = emptyMap(),
        extraParams: Map<String, Any>? = emptyMap(),
        errorCallback: ErrorCallback? = null,
        isMultiAd: Boolean = false // Controls single vs multi-ad behavior
    ): Map<String, Any>? {
        return StandardErrorHandler.executeWithErrorHandling(errorCallback) {
            // The single ad unit is sent as a one-element list, and null parameter maps are sent
            // as empty maps. A null fetch result makes the call return null, while
            // fetched-but-empty data yields an empty map, so callers can tell the two apart.
            val adData = adFetcherSDK.fetchDisplayAdsWithAu(
                cliUbid, pageType, productCount, arrayListOf(adUnits), targetingParams ?: emptyMap(),
                extraParams ?: emptyMap(), errorCallback
            ) ?: return@executeWithErrorHandling null
            getAdDataMap(adData.toMutableMap(), cliUbid, isMultiAd)
        }
    }

    /**
     * Process raw ad data and return structured ad maps
     */
    internal fun getAdDataMap(adData: Map<String, Any?>, cli_ubid: String, isMultiAd: Boolean): Map<String, Any> {
        // Empty raw data returns an empty map before any parsing starts.
        if (adData.isEmpty()) return emptyMap()

        return StandardErrorHandler.executeWithParsingErrorHandling {
            // Parse the raw data into structured ad maps
            val parsedAds = JSONParsing.parseAdData(adData, cli_ubid)

            // Process based on single vs multi-ad
            if (!isMultiAd) {
                // Only the first entry of the parsed map is consulted. If its list is empty, the
                // result is an empty map even when later entries hold ads.
                val ad = parsedAds.values.firstOrNull()?.firstOrNull()
                ad?.let { mapOf("ad" to it) } ?: emptyMap()
            } else {
                // For multi-ad (carousel), return all parsed ads
                val multiAds = parsedAds.values.flatten()
                // All lists are flattened in map iteration order, so "ad" maps to a List here but
                // to a single ad in single-ad mode. No ads gives an empty map, not null.
                if (multiAds.isNotEmpty()) mapOf("ad" to multiAds) else emptyMap()
            }
        }
    }

    /**
     * Fetches banner ads for a given page type and ad unit.
     *
     * @param cliUbid Client UBID
     * @param pageType Type of the page where the ad should be displayed
     * @param adUnits Ad unit identifier
     * @param targetingParams Optional targeting parameters
     * @param extraParams Optional additional parameters for the ad request
     * @param errorCallback Optional callback for error handling
     * @return Map containing the banner ad data or null if not available/error occurs
     */
    public suspend fun fetchBannerAdsWithAu(
        cliUbid: String,
        pageType: String,
        adUnits: String,
        targetingParams: Map<String, Any> = emptyMap(),
        extraParams: Map<String, Any> = emptyMap(),
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>? {
        return fetchDisplayAdsWithAuCommon(
            cliUbid = cliUbid,
            pageType = pageType,
            adUnits = adUnits,
            productCount = 1, // Single ad for banner
            targetingParams = targetingParams,
            extraParams = extraParams,
            errorCallback = errorCallback,
            isMultiAd = false
        )
    }

    /**
     * Fetches carousel ads for a given page type and ad unit.
     *
     * @param cliUbid Client UBID
     * @param pageType Type of the page where the ad should be displayed
     * @param adUnits Ad unit identifier
     * @param targetingParams Optional targeting parameters
     * @param extraParams Optional additional parameters for the ad request
     * @param errorCallback Optional callback for error handling
     * @return Map containing the carousel ad data or null if not available/error occurs
     */
    public suspend fun fetchCarouselAdWithAu(
        cliUbid: String,
        pageType: String,
        adUnits: String,
        targetingParams: Map<String, Any> = emptyMap(),
        extraParams: Map<String, Any> = emptyMap(),
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>? {
        // Uses single-ad mode with one product, so "ad" holds one ad rather than a list.
        // fetchMultiAdCarouselWithAu returns the list form.
        return fetchDisplayAdsWithAuCommon(
            cliUbid = cliUbid,
            pageType = pageType,
            adUnits = adUnits,
            productCount = 1, // Single ad for carousel call
            targetingParams = targetingParams,
            extraParams = extraParams,
            errorCallback = errorCallback,
            isMultiAd = false
        )
    }

    /**
     * Fetches multiple carousel ads for a given page type and ad unit.
     *
     * @param cliUbid Client UBID
     * @param pageType Type of the page where the ad should be displayed
     * @param adUnits Ad unit identifier
     * @param productCount Number of products to request
     * @param targetingParams Optional targeting parameters
     * @param extraParams Optional additional parameters for the ad request
     * @param errorCallback Optional callback for error handling
     * @return Map containing the multiple carousel ad data or null if not available/error occurs
     */
    public suspend fun fetchMultiAdCarouselWithAu(
        cliUbid: String,
        pageType: String,
        adUnits: String,
        productCount: Int,
        targetingParams: Map<String, Any> = emptyMap(),
        extraParams: Map<String, Any> = emptyMap(),
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>? {
        // In multi-ad mode the returned "ad" value is a List, not a single ad.
        return fetchDisplayAdsWithAuCommon(
            cliUbid = cliUbid,
            pageType = pageType,
            adUnits = adUnits,
            productCount = productCount, // Multiple ads for multi-ad carousel
            targetingParams = targetingParams,
            extraParams = extraParams,
            errorCallback = errorCallback,
            isMultiAd = true
        )
    }
}
