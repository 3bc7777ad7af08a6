package com.ai.osmos

import android.content.Context
import com.ai.osmos.utils.Config
import com.ai.osmos.utils.ConfigManager
import com.ai.osmos.utils.ErrorCallback

/**
 * Entry point for OsmosSDK initialization.
 *
 * Stores the application context and loads the SDK configuration.
 */
public object OsmosSDK {
    /**
     * Null until one of the initialize overloads runs.
     */
    internal var applicationContext: Context? = null

    public fun initialize(context: Context, osmosConfig: Int, errorCallback: ErrorCallback? = null) {
        // Store application context
        this.applicationContext = context.applicationContext
        ConfigManager.loadConfig(context, osmosConfig, errorCallback)
    }

    public fun initialize(context: Context, configMap: Map<String, Any>, errorCallback: ErrorCallback? = null) {
        // Store application context
        this.applicationContext = context.applicationContext
        ConfigManager.loadConfigFromMap(configMap, errorCallback)
    }

    public fun initialize(context: Context, config: Config, errorCallback: ErrorCallback? = null) {
        // Store application context
        this.applicationContext = context.applicationContext
        ConfigManager.loadConfigFromData(config, errorCallback)
    }
}
