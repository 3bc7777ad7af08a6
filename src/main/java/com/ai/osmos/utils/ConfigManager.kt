/*
 * Loads SDK configuration from a raw resource, a JSON string, a map or a ready Config, and keeps
 * it in process-wide @Volatile fields. The resource, string and map paths turn their input into a
 * JSONObject. They parse it through parseStructuredConfig and the per-section parsers, then store
 * the JSON, the debug flag and the Config together under loadLock. A failed parse clears all three
 * fields through logConfigError. Each error goes either to the caller's ErrorCallback or to
 * Logcat, never both.
 */
package com.ai.osmos.utils

import android.content.Context
import android.util.Log
import org.json.JSONException
import org.json.JSONObject

/**
 * Handles loading, error logging, and parsing for configuration resources.
 */
object ConfigManager {

    private const val TAG = "ConfigManager"

    /**
     * Kept apart from structuredConfig so isDebugEnabled needs no Config; every load path sets it
     * from the same debug value the stored Config carries.
     */
    @Volatile
    private var isDebugMode: Boolean = false
    /**
     * The last loaded JSON; isConfigLoaded and getString read only this field, not
     * structuredConfig.
     */
    @Volatile
    private var configData: JSONObject? = null
    @Volatile
    private var structuredConfig: Config? = null // Stores the parsed configuration
    private val loadLock = Any()

    /**
     * Reports an error one way only: when a callback is given, the error is wrapped in an
     * ExceptionHandler and passed with its code and message; otherwise it goes to Logcat under TAG
     * with the OsmosError name and any cause.
     */
    private fun errorLog(
        standardErrorMessage: String,
        osmosError: OsmosError,
        exception: Throwable? = null,
        onError: ErrorCallback? = null
    ) {
        if (onError != null) {
            val error = ExceptionHandler(osmosError, standardErrorMessage, exception)
            onError.onError(error.errorCode, error.errorMessage, error)
        } else {
            Log.e(TAG, "$standardErrorMessage - ErrorType: $osmosError", exception)
        }
    }

    /**
     * Reports a failed read or parse with the expected JSON shape appended, then resets all loaded
     * state so no earlier or half-built config stays readable.
     */
    private fun logConfigError(e: Exception, onError: ErrorCallback? = null)  {
        errorLog(
            "OSMOS: Error reading or parsing config: ${e.message}. " +
                    "Config should be in format: " +
                    "{\n" +
                    "  \"client_id\": \"<osmos_client_id>\",\n" +
                    "  \"debug\": false,\n" +
                    "  \"register_event\": {\n" +
                    "    \"domain_uri\": \"<osmos_register_event_domain>\",\n" +
                    "    \"connection_timeout\": 500\n" +
                    "  }\n" +
                    "}",
            OsmosError.CONFIGURATION_ERROR,
            e,
            onError
        )
        // Taking loadLock again from inside a load method does not deadlock because JVM monitors
        // are reentrant.
        synchronized(loadLock) {
            configData = null
            structuredConfig = null
            isDebugMode = false
        }
    }

    /**
     * Missing keys fall back rather than fail: domain_uri becomes an empty string,
     * connection_timeout becomes 500, and the other three become 0, because optInt without a
     * default returns 0. For {"domain_uri":"x"} this gives timeout 500, closeButtonSec 0,
     * pipAdHeight 0 and pipAdWidth 0.
     */
    private fun parseAdConfigDisplay(adObject: JSONObject): DisplayAdConfig {
        val domainUri = adObject.optString("domain_uri", "")
        val connectionTimeout = adObject.optInt("connection_timeout", 500)
        val closeButtonSec = adObject.optInt("close_button_sec")
        val pipAdHeight = adObject.optInt("pip_ad_height")
        val pipAdWidth = adObject.optInt("pip_ad_width")
        return DisplayAdConfig(
            domainUri = domainUri,
            connectionTimeout = connectionTimeout,
            closeButtonSec = closeButtonSec,
            pipAdHeight = pipAdHeight,
            pipAdWidth = pipAdWidth
        )
    }

    /**
     * Uses the same fallbacks as the display parser for the two keys it reads; any other keys in
     * pla_ads are ignored.
     */
    private fun parseAdConfigPLA(adObject: JSONObject): PLAAdConfig {
        val domainUri = adObject.optString("domain_uri", "")
        val connectionTimeout = adObject.optInt("connection_timeout", 500)
        return PLAAdConfig(
            domainUri = domainUri,
            connectionTimeout = connectionTimeout,
        )
    }

    /**
     * Reads the shared two keys with the same fallbacks, plus video_progress_sec, which becomes 0
     * when absent.
     */
    private fun parseAdConfigRegisterEvent(adObject: JSONObject): RegisterEventConfig {
        val domainUri = adObject.optString("domain_uri", "")
        val connectionTimeout = adObject.optInt("connection_timeout", 500)
        val videoProgressSec = adObject.optInt("video_progress_sec")
        return RegisterEventConfig(
            domainUri = domainUri,
            connectionTimeout = connectionTimeout,
            videoProgressSec = videoProgressSec
        )
    }

    /**
     * Parses a JSONObject into a structured Config object.
     */
    private fun parseStructuredConfig(jsonObject: JSONObject): Config {
        // Only the shape of the input is checked: a missing client_id gives an empty string and a
        // missing debug gives false, so even {} produces a Config.
        val clientId = jsonObject.optString("client_id", "")
        val debug = jsonObject.optBoolean("debug", false)

        // A section is null in the Config when its key is absent or not a JSON object; for
        // example, "display_ads": "x" gives displayAds = null.
        val displayAdsData = jsonObject.optJSONObject("display_ads")?.let { parseAdConfigDisplay(it) }
        val plaAdsData = jsonObject.optJSONObject("pla_ads")?.let { parseAdConfigPLA(it) }
        val registerEventData = jsonObject.optJSONObject("register_event")?.let { parseAdConfigRegisterEvent(it) }

        return Config(
            clientId = clientId,
            debug = debug,
            displayAds = displayAdsData,
            plaAds = plaAdsData,
            registerEvent = registerEventData
        )
    }

    /**
     * The loaded Config. Read before any load, it throws CONFIGURATION_ERROR, which the feature
     * calls report to their errorCallback.
     */
    internal val config: Config
        get() = structuredConfig ?: throw ExceptionHandler(OsmosError.CONFIGURATION_ERROR)

    /**
     * Throws IllegalStateException rather than the CONFIGURATION_ERROR of config, so callers must
     * catch according to which accessor they use.
     */
    fun getConfig(): Config {
        return structuredConfig ?: throw IllegalStateException("Config not loaded")
    }

    /**
     * Loads OsmosConfig data from a raw resource file.
     */
    fun loadConfig(context: Context, currentRawResId: Int, onError: ErrorCallback? = null) {
        // The whole read, parse and store runs under loadLock, so concurrent loads cannot
        // interleave their three field writes.
        synchronized(loadLock) {
            // Zero or negative ids are treated as a missing resource; that branch leaves any
            // previously loaded config in place, unlike the empty string and empty map paths.
            if (currentRawResId > 0) {
                try {
                    context.resources.openRawResource(currentRawResId).use { inputStream ->
                        val json = inputStream.bufferedReader().use { it.readText() }
                        // Malformed JSON throws JSONException here, and an unknown resource id
                        // throws from openRawResource; both reach the catch below.
                        val tempJsonObject = JSONObject(json)
                        val loadedIsDebug = tempJsonObject.optBoolean("debug", false)

                        // Parsing finishes before any field is written, so the three fields are
                        // assigned together only after the whole input has parsed.
                        val parsedConfig = parseStructuredConfig(tempJsonObject)

                        configData = tempJsonObject
                        isDebugMode = loadedIsDebug
                        structuredConfig = parsedConfig
                    }
                } catch (e: Exception) {
                    logConfigError(e, onError)
                }
            } else {
                errorLog(
                    "OSMOS: osmos_config.json not found in project root.",
                    OsmosError.CONFIGURATION_ERROR,
                    onError = onError
                )
            }
        }
    }

    /**
     * Follows the same flow as loadConfig, but the input is the JSON text itself.
     */
    fun loadConfigFromString(jsonString: String, onError: ErrorCallback? = null) {
        synchronized(loadLock) {
            // An empty string is reported and clears any earlier config; a blank but non-empty
            // string such as " " instead reaches JSONObject and fails through logConfigError.
            if (jsonString.isNotEmpty()) {
                try {
                    val tempJsonObject = JSONObject(jsonString)
                    val loadedIsDebug = tempJsonObject.optBoolean("debug", false)

                    val parsedConfig = parseStructuredConfig(tempJsonObject)

                    configData = tempJsonObject
                    isDebugMode = loadedIsDebug
                    structuredConfig = parsedConfig

                } catch (e: Exception) {
                    logConfigError(e, onError)
                }
            } else {
                errorLog(
                    "OSMOS: Configuration string is empty.",
                    OsmosError.CONFIGURATION_ERROR,
                    onError = onError
                )
                configData = null
                structuredConfig = null
                isDebugMode = false
            }
        }
    }

    /**
     * Follows the same flow with a key-value map; an empty map is reported and clears earlier
     * state.
     */
    fun loadConfigFromMap(configMap: Map<String, Any?>, onError: ErrorCallback? = null) {
        synchronized(loadLock) {
            if (configMap.isNotEmpty()) {
                try {
                    // JSONObject(Map) wraps nested maps as JSON objects, so a section such as
                    // register_event can be passed as a nested Map.
                    val tempJsonObject = JSONObject(configMap)
                    val loadedIsDebug = tempJsonObject.optBoolean("debug", false)

                    val parsedConfig = parseStructuredConfig(tempJsonObject)

                    configData = tempJsonObject
                    isDebugMode = loadedIsDebug
                    structuredConfig = parsedConfig

                } catch (e: Exception) {
                    logConfigError(e, onError)
                }
            } else {
                errorLog(
                    "OSMOS: Configuration map is empty.",
                    OsmosError.CONFIGURATION_ERROR,
                    onError = onError
                )
                configData = null
                structuredConfig = null
                isDebugMode = false
            }
        }
    }

    /**
     * This path does not take loadLock and clears configData, so no earlier JSON is left behind.
     * After it, getConfig works but isConfigLoaded is false and getString throws.
     */
    fun loadConfigFromData(config: Config?, onError: ErrorCallback? = null) {
        // Stores the given Config reference without the per-section fallbacks that the JSON
        // parsers apply.
        if (config != null) {
            try {
                configData = null
                isDebugMode = config.debug
                structuredConfig = config
            } catch (e: Exception) {
                logConfigError(e, onError)
            }
        } else {
            errorLog(
                "OSMOS: Configuration is null.",
                OsmosError.CONFIGURATION_ERROR,
                onError = onError
            )
        }
    }

    /**
     * Returns true only after a successful resource, string or map load, because it tests
     * configData rather than structuredConfig.
     */
    fun isConfigLoaded(): Boolean {
        return configData != null
    }

    /**
     * Reads the flag without the lock; it is false until a load sets it and again after any failed
     * parse.
     */
    fun isDebugEnabled(): Boolean {
        return isDebugMode
    }

    /**
     * Gives the same result and exception as getConfig.
     */
    fun getStructuredConfig(): Config {
        return structuredConfig ?: throw IllegalStateException("Config not loaded.")
    }

    fun getString(key: String): String {
        synchronized(loadLock) {
            // A null configData reaches the elvis branch and throws this JSONException; a loaded
            // object missing the key throws JSONException from getString itself, and a non-string
            // value such as 5 comes back as "5".
            return configData?.getString(key)
                ?: throw JSONException("Key '$key' not found in config")
        }
    }

}
