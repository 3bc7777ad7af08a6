/*
 * Builds and sends tracking events for ad interactions, product views, cart adds, purchases and
 * video playback. Each public method puts its event-specific fields into a map, merges the
 * caller's extras through QueryParameterBuilder.mergeParams, and hands the result to
 * registerTrackingEvent. That method checks the register-event configuration, adds cliUbid and the
 * event name, and passes everything to trackEventsProcessor. trackEventsProcessor encodes the
 * parameters into the URL and sends a POST through the one shared WebService. The ad-click method
 * skips registerTrackingEvent and calls a separate endpoint, but it runs the same checks and steps
 * inline.
 */
package com.ai.osmos.EventSDK

import com.ai.osmos.network.WebConstants
import com.ai.osmos.network.WebService
import com.ai.osmos.utils.ConfigManager
import com.ai.osmos.utils.Constants
import com.ai.osmos.utils.DebugLogger
import com.ai.osmos.utils.ErrorCallback
import com.ai.osmos.utils.EventName
import com.ai.osmos.utils.QueryParameterBuilder
import com.ai.osmos.utils.StandardErrorHandler

class RegisterEvent {

    /**
     * Created once per RegisterEvent and reused by every event call made on that instance.
     */
    private val webService = WebService()

    // Product data structure for purchase events
    data class Product(
        val sku_id: String,
        val product_prices: String?,
        val product_quantities: String?,
        val merchant_id: String? = null
    )

    /**
     * The log call sits outside the guarded block, so parameters are logged even if building the
     * URL or the request then fails. The parameters travel only in the URL built by
     * WebConstants.buildUrl, and both remaining request arguments are passed as null.
     */
    private suspend fun trackEventsProcessor(
        urlPath: String,
        params: Map<String, Any>,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>? {
        DebugLogger.log(Constants.LOG_TAG, params.toString())

        return StandardErrorHandler.executeWithErrorHandling(errorCallback) {
            val url = WebConstants.buildUrl(urlPath, params)
            webService.callApiWithException(url, Constants.HTTP_POST, null, null)
        }
    }

    /**
     * Validation runs inside the guarded block, so a configuration failure goes through the same
     * errorCallback handling as a request failure. It must stay ahead of the registerEvent!!
     * access, which throws if registerEvent is null. A null extraParams is replaced with an empty
     * map before the parameters are built.
     */
    private suspend fun registerTrackingEvent(
        cliUbid: String,
        eventName: String,
        extraParams: Map<String, Any>?,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>? {
        return StandardErrorHandler.executeWithErrorHandling(errorCallback) {
            StandardErrorHandler.validateRegisterEventConfig()
            val params = QueryParameterBuilder.buildEventParams(cliUbid, eventName, extraParams ?: emptyMap())
            val domainUri = ConfigManager.config.registerEvent!!.domainUri
            trackEventsProcessor("$domainUri${Constants.ENDPOINT_AD_TRACKING}", params, errorCallback)
        }
    }

    /**
     * Tracks an ad click event
     */
    suspend fun registerAdClickEvent(
        cliUbid: String,
        uclid: String,
        extraParams: Map<String, Any>? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>? {
        // Extras are copied over the uclid entry with putAll, so an extra key named uclid replaces
        // the argument. For example, uclid "u1" with extras {uclid: "x"} sends "x".
        val baseParams = mutableMapOf<String, Any>("uclid" to uclid)
        extraParams?.let { baseParams.putAll(it) }

        return StandardErrorHandler.executeWithErrorHandling(errorCallback) {
            StandardErrorHandler.validateRegisterEventConfig()
            // The event name here is the literal "ad_click" rather than an EventName value, and
            // the request goes to ENDPOINT_AD_CLICK instead of the tracking endpoint.
            val params = QueryParameterBuilder.buildEventParams(cliUbid, "ad_click", baseParams)
            val domainUri = ConfigManager.config.registerEvent!!.domainUri
            trackEventsProcessor("$domainUri${Constants.ENDPOINT_AD_CLICK}", params, errorCallback)
        }
    }

    /**
     * Tracks a product view event
     */
    suspend fun registerViewProductEvent(
        cliUbid: String,
        skuId: String,
        productPrices: String? = null,
        merchantId: String? = null,
        extraParams: Map<String, Any>? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>? {
        val eventName = EventName.viewproduct.toString()

        // Optional fields are included only when they are non-null, and merchantId is sent under
        // the key seller_id. For example, skuId "S1", a null price and merchant "M" give {sku_id:
        // S1, seller_id: M}.
        val customDict = mapOf("sku_id" to skuId) +
                listOfNotNull(
                    productPrices?.let { "product_prices" to it },
                    merchantId?.let { "seller_id" to it }
                ).toMap()

        // How a clash between an extraParams key and one of these keys is resolved is decided by
        // mergeParams, not by this method.
        val mergedParams = QueryParameterBuilder.mergeParams(extraParams, customDict)
        return registerTrackingEvent(cliUbid, eventName, mergedParams, errorCallback)
    }

    /**
     * Tracks an add-to-cart event
     */
    suspend fun registerAdd2CartEvent(
        cliUbid: String,
        skuId: String,
        productPrices: String? = null,
        merchantId: String? = null,
        extraParams: Map<String, Any>? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>? {
        val eventName = EventName.funnel_add2cart.toString()

        // The map is built the same way as for a product view, and only the event name differs.
        val customDict = mapOf("sku_id" to skuId) +
                listOfNotNull(
                    productPrices?.let { "product_prices" to it },
                    merchantId?.let { "seller_id" to it }
                ).toMap()

        val mergedParams = QueryParameterBuilder.mergeParams(extraParams, customDict)
        return registerTrackingEvent(cliUbid, eventName, mergedParams, errorCallback)
    }

    /**
     * Tracks a purchase event
     */
    suspend fun registerPurchaseEvent(
        cliUbid: String,
        sales: Int,
        orderId: String,
        products: List<Product>,
        extraParams: Map<String, Any>? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>? {
        // sales is sent as an Int, and orderId is sent under the key item_identifier.
        val eventName = EventName.funnel_salecomplete.toString()

        // A null price or quantity is sent as an empty slot, so positions keep lining up with
        // sku_id. For example, A(price "10", qty "2") and B(price null, qty "1") give
        // product_prices "10|", product_quantities "2|1" and sku_id "A|B". An empty list gives
        // empty strings for all three.
        val customDict = mutableMapOf<String, Any>(
            "sales" to sales,
            "item_identifier" to orderId,
            "product_prices" to products.map { it.product_prices.orEmpty() }.joinToString("|"),
            "product_quantities" to products.map { it.product_quantities.orEmpty() }.joinToString("|"),
            "sku_id" to products.map { it.sku_id }.joinToString("|")
        )

        // seller_id is added only when at least one product has a merchant_id, so the key is left
        // out entirely when none do; a product without one gets an empty slot.
        val merchantIds = products.map { it.merchant_id }
        if (merchantIds.any { it != null }) {
            customDict["seller_id"] = merchantIds.joinToString("|") { it.orEmpty() }
        }

        val mergedParams = QueryParameterBuilder.mergeParams(extraParams, customDict)
        return registerTrackingEvent(cliUbid, eventName, mergedParams, errorCallback)
    }

    /**
     * Tracks an ad impression event
     */
    suspend fun registerAdImpressionEvent(
        cliUbid: String,
        uclid: String,
        position: Int? = null,
        extraParams: Map<String, Any>? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>? {
        val eventName = EventName.funnel_impression.toString()

        // Unlike ad clicks, uclid travels inside the merged parameters, and the request goes to
        // the common tracking endpoint.
        val customDict = mutableMapOf<String, Any>(
            "uclid" to uclid
        )
        // The position is left out only when it is null, so a position of 0 is still sent.
        position?.let { customDict["position"] = it }

        val mergedParams = QueryParameterBuilder.mergeParams(extraParams, customDict)
        return registerTrackingEvent(cliUbid, eventName, mergedParams, errorCallback)
    }

    /**
     * Tracks video progress event
     */
    suspend fun registerVideoProgressEvent(
        cliUbid: String,
        uclid: String,
        videoViewSec: Int,
        videoDurationSec: Int,
        extraParams: Map<String, Any>? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>? {
        val eventName = EventName.funnel_video_progress.toString()

        // Both second counts are sent as given, without being compared with each other or checked
        // against zero.
        val customDict = mutableMapOf<String, Any>(
            "uclid" to uclid,
            "video_view_sec" to videoViewSec,
            "video_duration_sec" to videoDurationSec
        )

        val mergedParams = QueryParameterBuilder.mergeParams(extraParams, customDict)
        return registerTrackingEvent(cliUbid, eventName, mergedParams, errorCallback)
    }

    /**
     * Tracks video action event
     */
    suspend fun registerVideoActionEvent(
        cliUbid: String,
        uclid: String,
        videoViewSec: Int,
        actionType: String,
        extraParams: Map<String, Any>? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>? {
        val eventName = EventName.funnel_video_action.toString()

        // actionType is forwarded unchanged as free text, with no check against a fixed set of
        // actions.
        val customDict = mutableMapOf<String, Any>(
            "uclid" to uclid,
            "video_view_sec" to videoViewSec,
            "action_type" to actionType
        )

        val mergedParams = QueryParameterBuilder.mergeParams(extraParams, customDict)
        return registerTrackingEvent(cliUbid, eventName, mergedParams, errorCallback)
    }
}
