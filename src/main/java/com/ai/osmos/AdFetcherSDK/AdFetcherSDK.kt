package com.ai.osmos.AdFetcherSDK

import com.ai.osmos.network.WebConstants
import com.ai.osmos.network.WebService
import com.ai.osmos.utils.ConfigManager
import com.ai.osmos.utils.Constants
import com.ai.osmos.utils.DebugLogger
import com.ai.osmos.utils.ErrorCallback
import com.ai.osmos.utils.PageType
import com.ai.osmos.utils.QueryParameterBuilder
import com.ai.osmos.utils.StandardErrorHandler

/**
 * AdFetcherSDK for the Android environment.
 *
 * Fetches three different ad types (Display Ads, PLAs, and TPAs) using the
 * endpoints taken from the SDK configuration.
 *
 * All API functions run through [StandardErrorHandler] and report failures to the optional [ErrorCallback].
 *
 * @property webService [WebService] class for handling API calls.
 */
class AdFetcherSDK {
    /**
     * One WebService instance is shared by every fetch method on this object. It is internal so it
     * can be reached from the same module.
     */
    internal val webService = WebService()

    //------------------------------------------------------------------------------------
    // API FUNCTIONS
    //------------------------------------------------------------------------------------

    /**
     * Fetch Display Ad(s) for the given ad units.
     * The `ad_unit` parameter is included in the query.
     *
     * @param cliUbid ID unique to the client which is stored as UBID.
     * @param pageType Gets a type of page specified in the [PageType].
     * @param productCount Number of products to allocate to the ad.
     * @param adUnits Available Ad type to grab.
     * @param targetingParams Targeting parameters such as position.
     * @param extraParams Any other parameters for the server to process.
     * @param errorCallback Optional callback notified about errors.
     * @return The server response.
     */
    suspend fun fetchDisplayAdsWithAu(
        cliUbid: String,
        pageType: String,
        productCount: Int,
        adUnits: List<String>,
        targetingParams: Map<String, Any> = mapOf(),
        extraParams: Map<String, Any> = mapOf(),
        errorCallback: ErrorCallback? = null
    ): Map<String, Any?>? {
        // Each argument is logged separately before any validation, so these lines appear even for
        // requests that are rejected later.
        DebugLogger.log(Constants.LOG_TAG, "cli_ubid = $cliUbid")
        DebugLogger.log(Constants.LOG_TAG, "page_type = $pageType")
        DebugLogger.log(Constants.LOG_TAG, "product_count = $productCount")
        DebugLogger.log(Constants.LOG_TAG, "ad_units = $adUnits")
        DebugLogger.log(Constants.LOG_TAG, "targeting_params = $targetingParams")
        DebugLogger.log(Constants.LOG_TAG, "extra_params = $extraParams")

        // Everything inside this block, including config validation, URL building and the network
        // call, is routed through executeWithErrorHandling, and failures are reported to
        // errorCallback. The logging above runs outside it, so it happens even when the call later
        // fails.
        return StandardErrorHandler.executeWithErrorHandling(errorCallback) {
            // Validate the display ads configuration exists before making the call
            StandardErrorHandler.validateDisplayAdsConfig()

            // Build query parameters using QueryParameterBuilder
            val queryParams = QueryParameterBuilder.buildDisplayAdParams(
                isDisplayAuAds = true,
                cliUbid = cliUbid,
                pageType = pageType,
                productCount = productCount,
                adUnit = adUnits,
                targetingParams = targetingParams,
                extraParams = extraParams
            )

            // Build full URL and make request
            val displayAdsUrl = "${ConfigManager.config.displayAds?.domainUri}${Constants.ENDPOINT_DISPLAY_ADS}"
            // The string template turns a null domainUri into the text "null", which is why
            // validateDisplayAdsConfig must stay ahead of this line. For example, domainUri "D"
            // gives "D/v2/bsda" before the query parameters are appended.
            val fullUrl = WebConstants.buildUrl(displayAdsUrl, queryParams)

            // GET with no headers and no body. The response map becomes the return value of
            // executeWithErrorHandling.
            webService.callApiWithException(fullUrl, Constants.HTTP_GET, null, null)
        }
    }

    /**
     * Fetch Display Ad(s) by page type.
     * The `ad_unit` parameter is not included in the query.
     *
     * @param cliUbid ID unique to the client which is stored as UBID.
     * @param pageType Gets a type of page specified in the [PageType].
     * @param productCount Number of products to allocate to the ad.
     * @param targetingParams Targeting parameters such as position.
     * @param extraParams Any other parameters for the server to process.
     * @param errorCallback Optional callback notified about errors.
     * @return The server response.
     */
    suspend fun fetchDisplayAdsWithPt(
        cliUbid: String,
        pageType: String,
        productCount: Int,
        targetingParams: Map<String, Any> = mapOf(),
        extraParams: Map<String, Any> = mapOf(),
        errorCallback: ErrorCallback? = null
    ): Map<String, Any?>? {
        DebugLogger.log(Constants.LOG_TAG, "cli_ubid = $cliUbid")
        DebugLogger.log(Constants.LOG_TAG, "page_type = $pageType")
        DebugLogger.log(Constants.LOG_TAG, "product_count = $productCount")
        DebugLogger.log(Constants.LOG_TAG, "targeting_params = $targetingParams")
        DebugLogger.log(Constants.LOG_TAG, "extra_params = $extraParams")

        // Same flow as fetchDisplayAdsWithAu, but isDisplayAuAds is false and the path ends in
        // "/pt", so ad units are never sent.
        return StandardErrorHandler.executeWithErrorHandling(errorCallback) {
            // Validate the display ads configuration exists before making the call
            StandardErrorHandler.validateDisplayAdsConfig()

            // Build query parameters using QueryParameterBuilder
            val queryParams = QueryParameterBuilder.buildDisplayAdParams(
                isDisplayAuAds = false,
                cliUbid = cliUbid,
                pageType = pageType,
                productCount = productCount,
                targetingParams = targetingParams,
                extraParams = extraParams
            )

            // Build full URL and make request
            val displayAdsUrl = "${ConfigManager.config.displayAds?.domainUri}${Constants.ENDPOINT_DISPLAY_ADS_PT}"
            // As in the ad-unit variant, a null domainUri would render as "null" here, so
            // validation has to run first.
            val fullUrl = WebConstants.buildUrl(displayAdsUrl, queryParams)

            webService.callApiWithException(fullUrl, Constants.HTTP_GET, null, null)
        }
    }

    /**
     * Fetch Product List Ads (PLA).
     *
     * @param cliUbid ID unique to the client which is stored as UBID.
     * @param pageName Unique identifier for the page being queried.
     * @param pageType Gets a type of page specified in the [PageType].
     * @param productCount Number of products to allocate to the ad.
     * @param filters Any filter to further specify the product filtering.
     * @param extraParams Any other parameters for the server to process.
     * @param errorCallback Optional callback notified about errors.
     * @return The server response.
     */
    suspend fun fetchPlaAds(
        cliUbid: String,
        pageName: String = "",
        pageType: String,
        productCount: Int,
        filters: Map<String, Any>? = mapOf(),
        extraParams: Map<String, Any>? = mapOf(),
        errorCallback: ErrorCallback? = null
    ): Map<String, Any?>? {
        // The page-specific helpers do not log on their own. These lines show the merged filters
        // they pass in, including any injected categories, sku_ids or keywords.
        DebugLogger.log(Constants.LOG_TAG, "cli_ubid = $cliUbid")
        DebugLogger.log(Constants.LOG_TAG, "page_name = $pageName")
        DebugLogger.log(Constants.LOG_TAG, "page_type = $pageType")
        DebugLogger.log(Constants.LOG_TAG, "product_count = $productCount")
        DebugLogger.log(Constants.LOG_TAG, "filters = $filters")
        DebugLogger.log(Constants.LOG_TAG, "extra_params = $extraParams")

        // All five page-specific PLA helpers end up here, so changes to validation or URL building
        // apply to every one of them.
        return StandardErrorHandler.executeWithErrorHandling(errorCallback) {
            // Validate the PLA Ads configuration exists before making the call
            StandardErrorHandler.validatePlaAdsConfig()

            // Build query parameters using QueryParameterBuilder
            val queryParams = QueryParameterBuilder.buildPlaAdParams(
                cliUbid = cliUbid,
                pageType = pageType,
                productCount = productCount,
                pageName = pageName,
                filters = filters,
                extraParams = extraParams
            )

            // Build full URL and make request
            val plaAdsUrl = "${ConfigManager.config.plaAds?.domainUri}${Constants.ENDPOINT_PLA_ADS}"
            // A null plaAds domainUri would render as "null/sda", so validatePlaAdsConfig must
            // stay ahead of this.
            val fullUrl = WebConstants.buildUrl(plaAdsUrl, queryParams)
            webService.callApiWithException(fullUrl, Constants.HTTP_GET, null, null)
        }
    }

    /**
     * Fetch Product List Ads (PLA) for the Home page.
     *
     * @param cliUbid ID unique to the client which is stored as UBID.
     * @param pageName Unique identifier for the page being queried.
     * @param productCount Number of products to allocate to the ad.
     * @param filters Any filter to further specify the product filtering.
     * @param extraParams Any other parameters for the server to process.
     * @param errorCallback Optional callback notified about errors.
     * @return The server response.
     */
    suspend fun fetchPlaHomePageAds(
        cliUbid: String,
        pageName: String = "",
        productCount: Int,
        filters: Map<String, Any>? = mapOf(),
        extraParams: Map<String, Any>? = mapOf(),
        errorCallback: ErrorCallback? = null
    ): Map<String, Any?>? = fetchPlaAds(
        cliUbid = cliUbid,
        pageName = pageName,
        pageType = PageType.HOME.toString(),
        productCount = productCount,
        filters = filters,
        extraParams = extraParams,
        errorCallback = errorCallback
    )

    /**
     * Fetch Product List Ads (PLA) for the Category page.
     *
     * @param cliUbid ID unique to the client which is stored as UBID.
     * @param pageName Unique identifier for the page being queried.
     * @param productCount Number of products to allocate to the ad.
     * @param categories Identifiers of the categories, added to the filters.
     * @param filters Any filter to further specify the product filtering.
     * @param extraParams Any other parameters for the server to process.
     * @param errorCallback Optional callback notified about errors.
     * @return The server response.
     */
    suspend fun fetchPlaCategoryPageAds(
        cliUbid: String,
        pageName: String = "",
        productCount: Int,
        categories: List<Any>,
        filters: Map<String, Any>? = mapOf(),
        extraParams: Map<String, Any>? = mapOf(),
        errorCallback: ErrorCallback? = null
    ): Map<String, Any?>? {
        // toMutableMap gives a copy, so the caller's filters map is never modified. A null filters
        // starts from an empty map, so the categories list is still sent.
        val categoryFilter = (filters ?: mapOf()).toMutableMap()
        // This overwrites any "categories" entry the caller already put in filters, so the
        // categories argument always takes precedence.
        categoryFilter["categories"] = categories

        return fetchPlaAds(
            cliUbid = cliUbid,
            pageName = pageName,
            pageType = PageType.CATEGORY.toString(),
            productCount = productCount,
            filters = categoryFilter,
            extraParams = extraParams,
            errorCallback = errorCallback
        )
    }

    /**
     * Fetch Product List Ads (PLA) for the Product page.
     *
     * @param cliUbid ID unique to the client which is stored as UBID.
     * @param pageName Unique identifier for the page being queried.
     * @param productCount Number of products to allocate to the ad.
     * @param skuIds List of product ids, added to the filters.
     * @param filters Any filter to further specify the product filtering.
     * @param extraParams Any other parameters for the server to process.
     * @param errorCallback Optional callback notified about errors.
     * @return The server response.
     */
    suspend fun fetchPlaProductPageAds(
        cliUbid: String,
        pageName: String = "",
        productCount: Int,
        skuIds: List<Any>,
        filters: Map<String, Any>? = mapOf(),
        extraParams: Map<String, Any>? = mapOf(),
        errorCallback: ErrorCallback? = null
    ): Map<String, Any?>? {
        // Same rule as the category page: the caller's map is copied, not mutated, and a null
        // filters starts from an empty map.
        val skuFilter = (filters ?: mapOf()).toMutableMap()
        // An existing "sku_ids" key in filters is replaced by the skuIds argument.
        skuFilter["sku_ids"] = skuIds

        return fetchPlaAds(
            cliUbid = cliUbid,
            pageName = pageName,
            pageType = PageType.PRODUCT.toString(),
            productCount = productCount,
            filters = skuFilter,
            extraParams = extraParams,
            errorCallback = errorCallback
        )
    }

    /**
     * Fetch Product List Ads (PLA) for the Purchase page.
     *
     * @param cliUbid ID unique to the client which is stored as UBID.
     * @param pageName Unique identifier for the page being queried.
     * @param productCount Number of products to allocate to the ad.
     * @param skuIds List of product ids, added to the filters.
     * @param filters Any filter to further specify the product filtering.
     * @param extraParams Any other parameters for the server to process.
     * @param errorCallback Optional callback notified about errors.
     * @return The server response.
     */
    suspend fun fetchPlaPurchasePageAds(
        cliUbid: String,
        pageName: String = "",
        productCount: Int,
        skuIds: List<Any>,
        filters: Map<String, Any>? = mapOf(),
        extraParams: Map<String, Any>? = mapOf(),
        errorCallback: ErrorCallback? = null
    ): Map<String, Any?>? {
        // The caller's map is copied. With null filters the skuIds still go out, in a new map.
        val skuFilter = (filters ?: mapOf()).toMutableMap()
        // Replaces any "sku_ids" the caller supplied. The only difference from the product page is
        // the page type passed below.
        skuFilter["sku_ids"] = skuIds

        return fetchPlaAds(
            cliUbid = cliUbid,
            pageName = pageName,
            pageType = PageType.PURCHASE.toString(),
            productCount = productCount,
            filters = skuFilter,
            extraParams = extraParams,
            errorCallback = errorCallback
        )
    }

    /**
     * Fetch Product List Ads (PLA) for the Search page.
     *
     * @param cliUbid ID unique to the client which is stored as UBID.
     * @param pageName Unique identifier for the page being queried.
     * @param productCount Number of products to allocate to the ad.
     * @param keywords Search keywords, added to the filters.
     * @param filters Any filter to further specify the product filtering.
     * @param extraParams Any other parameters for the server to process.
     * @param errorCallback Optional callback notified about errors.
     * @return The server response.
     */
    suspend fun fetchPlaSearchPageAds(
        cliUbid: String,
        pageName: String = "",
        productCount: Int,
        keywords: List<Any>,
        filters: Map<String, Any>? = mapOf(),
        extraParams: Map<String, Any>? = mapOf(),
        errorCallback: ErrorCallback? = null
    ): Map<String, Any?>? {
        // The caller's map is copied. A null filters starts from an empty map, so the keywords are
        // still sent.
        val keywordFilter = (filters ?: mapOf()).toMutableMap()
        // Overwrites any "keywords" entry already present in filters.
        keywordFilter["keywords"] = keywords

        return fetchPlaAds(
            cliUbid = cliUbid,
            pageName = pageName,
            pageType = PageType.SEARCH.toString(),
            productCount = productCount,
            filters = keywordFilter,
            extraParams = extraParams,
            errorCallback = errorCallback
        )
    }

    /**
     * Fetch TPA ads with a POST request to the PLA domain.
     *
     * @param cliUbid ID unique to the client which is stored as UBID.
     * @param pageName Unique identifier for the page being queried.
     * @param productCount Number of products to allocate to the ad.
     * @param skuIds List of product ids.
     * @param filters Any filter to further specify the product filtering.
     * @param extraParams Any other parameters for the server to process.
     * @param errorCallback Optional callback notified about errors.
     * @return The server response.
     */
    suspend fun fetchTpaPageAds(
        cliUbid: String,
        pageName: String = "",
        productCount: Int,
        skuIds: List<Any>,
        filters: Map<String, Any>? = mapOf(),
        extraParams: Map<String, Any>? = mapOf(),
        errorCallback: ErrorCallback? = null
    ): Map<String, Any?>? {
        // The page type is not logged here because the TPA request does not take a pageType
        // argument.
        DebugLogger.log(Constants.LOG_TAG, "cli_ubid = $cliUbid")
        DebugLogger.log(Constants.LOG_TAG, "page_name = $pageName")
        DebugLogger.log(Constants.LOG_TAG, "product_count = $productCount")
        DebugLogger.log(Constants.LOG_TAG, "sku_ids = $skuIds")
        DebugLogger.log(Constants.LOG_TAG, "filters = $filters")
        DebugLogger.log(Constants.LOG_TAG, "extra_params = $extraParams")

        // The TPA call uses validatePlaAdsConfig, not a TPA-specific check, because its URL is
        // built from the plaAds domain.
        return StandardErrorHandler.executeWithErrorHandling(errorCallback) {
            // Validate the PLA Ads configuration exists before making the call
            StandardErrorHandler.validatePlaAdsConfig()

            val adData =
                QueryParameterBuilder.buildTpaAdData(
                    cliUbid,
                    productCount,
                    skuIds,
                    pageName,
                    filters,
                    extraParams,
                )
            // TPA reuses the PLA domain, so it depends on the same plaAds config that
            // validatePlaAdsConfig checks. A null domainUri would be rendered by the string
            // template as the text "null".
            val tpaAdsUrl = "${ConfigManager.config.plaAds?.domainUri}${Constants.ENDPOINT_TPA_ADS}"
            // Unlike the PLA and display calls, nothing goes into the URL query. All parameters
            // travel in the POST body built by buildTpaAdData, and no extra headers are passed.
            webService.callApiWithException(tpaAdsUrl, Constants.HTTP_POST, null, adData)
        }
    }
}
