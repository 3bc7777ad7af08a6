package com.ai.osmos.utils

import kotlinx.coroutines.CancellationException

/**
 * Standardized error handling pattern for similar error handling structures
 * Consolidates try-catch-with-callback pattern used throughout the SDK
 */
internal object StandardErrorHandler {
    
    /**
     * Standard error handling wrapper for suspend functions
     * Consolidates pattern:  try {...} catch(handler: ExceptionHandler) {...} catch(e: Exception) {...}
     */
    suspend fun <T> executeWithErrorHandling(
        errorCallback: ErrorCallback? = null,
        operation: suspend () -> T
    ): T? {
        // ExceptionHandler is caught first so its own code and message reach the callback; every
        // failure returns null, which callers cannot tell apart from a null result. Cancellation
        // is no failure: it goes on to the caller, so a cancelled coroutine stops.
        return try {
            operation()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (handler: ExceptionHandler) {
            errorCallback?.onError(handler.errorCode, handler.errorMessage, handler)
            null
        } catch (e: Exception) {
            // Any other exception is reported as UNKNOWN, keeping its message when it has one.
            errorCallback?.onError(OsmosError.UNKNOWN.code, e.message ?: OsmosError.UNKNOWN.message, e)
            null
        }
    }
    
    /**
     * Standard configuration validation pattern
     * Consolidates: if (ConfigManager.config?.xxx?. domainUri == null) throw ExceptionHandler(...)
     */
    fun validateConfiguration(
        configCheck: () -> Any?,
        error: OsmosError
    ) {
        // Only null fails; any non-null value passes.
        if (configCheck() == null) {
            throw ExceptionHandler(error)
        }
    }
    
    /**
     * Common configuration validations
     */
    fun validateConfigManager() {
        validateConfiguration(
            { ConfigManager.config },
            OsmosError.CONFIGURATION_ERROR
        )
    }
    
    fun validateDisplayAdsConfig() {
        // Checked first, so a missing config reports CONFIGURATION_ERROR rather than the
        // feature-specific error.
        validateConfigManager()
        validateConfiguration(
            { ConfigManager.config.displayAds?.domainUri },
            OsmosError.DISPLAY_ADS_NOT_CONFIGURED
        )
    }
    
    fun validatePlaAdsConfig() {
        validateConfigManager()
        validateConfiguration(
            { ConfigManager.config.plaAds?.domainUri },
            OsmosError.PLA_ADS_NOT_CONFIGURED
        )
    }
    
    fun validateRegisterEventConfig() {
        validateConfigManager()
        validateConfiguration(
            { ConfigManager.config.registerEvent?.domainUri },
            OsmosError.REGISTER_EVENT_NOT_CONFIGURED
        )
    }
    
    /**
     * Standard parsing with error handling
     * Consolidates parsing error patterns
     */
    inline fun <T> executeWithParsingErrorHandling(
        operation: () -> T
    ): T {
        return try {
            operation()
        } catch (e: Exception) {
            // Any exception, an ExceptionHandler included, is wrapped as PARSING_ERROR with the
            // original as cause.
            throw ExceptionHandler(OsmosError.PARSING_ERROR, e)
        }
    }
}
