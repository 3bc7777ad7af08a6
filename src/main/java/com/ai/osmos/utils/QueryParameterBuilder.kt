/*
 * Builds the flat key-value maps used as request parameters for display ads, PLA ads, TPA ad data
 * and event tracking. Each builder seeds a map with the client id from ConfigManager.config, the
 * caller's cli_ubid and page or event fields. It then lays caller-supplied maps over that map,
 * either with putAll or through addQueryParam, so a caller key equal to a seeded key replaces the
 * seeded value. mergeParams applies the same later-wins rule to two existing maps.
 */
package com.ai.osmos.utils

/**
 * Holds no state, and each builder call returns a newly created map.
 */
object QueryParameterBuilder {

    /**
     * Helper function to add parameters with proper array handling
     */
    private fun addQueryParam(
        params: MutableMap<String, Any>,
        key: String,
        value: Any
    ) {
        // A List value gets "[]" appended to its key, so "brand" with listOf("a","b") is stored as
        // "brand[]". Any other collection, such as a Set, keeps the plain key.
        if (value is List<*>) {
            params["${key}[]"] = value
        } else {
            params[key] = value
        }
    }

    /**
     * Build parameters for display ads request
     */
    fun buildDisplayAdParams(
        isDisplayAuAds: Boolean,
        cliUbid: String,
        pageType: String,
        productCount: Int,
        adUnit: List<String>? = null,
        targetingParams: Map<String, Any>? = emptyMap(),
        extraParams: Map<String, Any>? = emptyMap(),
        functionName: String? = null
    ): Map<String, Any> {
        // pcnt_au is stored as an Int here, whereas the PLA builder stores pcnt as a String.
        val params = mutableMapOf<String, Any>(
            "pt" to pageType,
            "pcnt_au" to productCount,
            "cli_ubid" to cliUbid,
            "client_id" to ConfigManager.config.clientId
        )

        // Add function name
        functionName?.let { params["f_name"] = it }

        // Add extra parameters
        if (extraParams != null) {
            // Extra parameters are applied before au[] and the targeting parameters, so either of
            // those replaces an extra entry with the same key.
            params.putAll(extraParams)
        }

        // Only add adUnit for regular display ads
        if (!adUnit.isNullOrEmpty() && isDisplayAuAds) {
            // au[] is written only for regular display ads with a non-empty unit list, and it
            // replaces any "au[]" passed in extraParams.
            params["au[]"] = adUnit
        }
        // Add targeting parameters
        if (targetingParams != null) {
            // Targeting parameters are applied last, so they override every earlier entry,
            // including pt, client_id and au[].
            params.putAll(targetingParams)
        }
        return params
    }

    /**
     * Build parameters for PLA ads request
     */
    fun buildPlaAdParams(
        cliUbid: String,
        pageType: String,
        productCount: Int,
        pageName: String? = null,
        filters: Map<String, Any>? = emptyMap(),
        extraParams: Map<String, Any>? = emptyMap(),
        functionName: String? = null
    ): Map<String, Any> {
        val params = mutableMapOf<String, Any>(
            "cli_ubid" to cliUbid,
            "page_type" to pageType,
            "pcnt" to productCount.toString(),
            "client_id" to ConfigManager.config.clientId
        )

        // Add function name
        if (!functionName.isNullOrEmpty()) {
            // An empty function name is skipped here. The display builder adds any non-null name,
            // including an empty one.
            params["f_name"] = functionName
        }

        // Add page name if provided
        if (!pageName.isNullOrEmpty()) {
            params["page_name"] = pageName
        }

        // Add filter parameters
        filters?.forEach { (key, value) ->
            addQueryParam(params, key, value)
        }

        // Add extra parameters
        extraParams?.forEach { (key, value) ->
            addQueryParam(params, key, value)
        }

        return params
    }

    /**
     * Build parameters for event tracking
     */
    fun buildEventParams(
        cliUbid: String,
        eventName: String,
        extraParams: Map<String, Any>
    ): Map<String, Any> {
        // event_time is the wall-clock time in milliseconds when the map is built, not when the
        // event happened.
        val params = mutableMapOf<String, Any>(
            "client_id" to ConfigManager.config.clientId,
            "cli_ubid" to cliUbid,
            "event_time" to System.currentTimeMillis()
        )
        // Only "ad_click" omits event_name. Every other name is sent as given.
        when (eventName) {
            "ad_click" -> {
                // event_name is not sent for ad clicks
            }

            else -> {
                params["event_name"] = eventName
            }
        }

        // Event-specific parameter keys
        val eventRequiredKeys = mapOf(
            EventName.viewproduct.name to listOf("product_prices", "sku_id", "seller_id", "product_quantities"),
            EventName.funnel_add2cart.name to listOf("product_prices", "sku_id", "seller_id", "product_quantities"),
            EventName.funnel_salecomplete.name to listOf("product_prices", "product_quantities", "sku_id", "seller_id", "sales", "item_identifier"),
            EventName.funnel_impression.name to listOf("uclid", "position"),
            "ad_click" to listOf("uclid", "seller_id"),
            EventName.funnel_video_progress.name to listOf("uclid", "video_view_sec", "video_duration_sec"),
            EventName.funnel_video_action.name to listOf("uclid", "video_view_sec", "action_type")
        )
        // Get keys for this event type
        val allowedKeys = eventRequiredKeys[eventName] ?: emptyList()
        // Add parameters with conditional logic
        allowedKeys.forEach { key ->
            when {
                // Special handling for product_quantities
                key == "product_quantities" -> {
                    // Default to 1 only if not already provided
                    if (!extraParams.containsKey(key)) {
                        // A missing quantity defaults to the string "1". For example, a
                        // viewproduct event with no product_quantities sends product_quantities =
                        // "1".
                        params[key] = "1" // Default quantity
                    } else {
                        extraParams[key]?.let { params[key] = it }
                    }
                }
                // Standard parameters
                else -> {
                    // Only keys listed for this event are copied, and an event name with no entry
                    // copies none. For example, funnel_impression with {uclid, foo} keeps uclid
                    // and drops foo.
                    extraParams[key]?.let { value ->
                        params[key] = value
                    }
                }
            }
        }
        return params
    }

    /**
     * Build parameters for TPA ad data
     */
    fun buildTpaAdData(
        cliUbid: String,
        productCount: Int,
        skuIds: List<Any>,
        pageName: String? = null,
        filters: Map<String, Any>? = emptyMap(),
        extraParams: Map<String, Any>? = emptyMap()
    ): Map<String, Any> {
        // sku_ids is stored under its plain key, with no "[]" suffix, unlike list values in the
        // PLA builder.
        val params = mutableMapOf<String, Any>(
            "cli_ubid" to cliUbid,
            "pcnt" to productCount,
            "page_type" to "TPA",
            "client_id" to ConfigManager.config.clientId,
            "sku_ids" to skuIds
        )

        // Add optional parameters
        pageName?.let { params["page_name"] = it }
        filters?.let { params.putAll(it) }
        // Filters and then extras are applied over the seeded entries, so either can replace
        // page_type "TPA" or client_id, and an extra wins over a filter with the same key.
        extraParams?.let { params.putAll(it) }
        return params
    }

    /**
     * Merge new parameters over the base parameters
     */
    fun mergeParams(baseParams: Map<String, Any>?, newParams: Map<String, Any>): Map<String, Any> {
        // A null base is treated as empty. The copy leaves baseParams unchanged, and a key found
        // in both maps takes the value from newParams, so {a=1, b=2} merged with {b=3} gives {a=1,
        // b=3}.
        val result = (baseParams ?: emptyMap()).toMutableMap()
        result.putAll(newParams)
        return result
    }
}
