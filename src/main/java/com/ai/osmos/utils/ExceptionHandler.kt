package com.ai.osmos.utils

/**
 * Custom exception class for exceptions that occur in the Osmos SDK.
 */
class ExceptionHandler(
    val errorCode: String,
    val errorMessage: String,
    cause: Throwable? = null
) : Exception("$errorCode: $errorMessage", cause) {
    
    /**
     * Constructor for OsmosError enum
     */
    constructor(error: OsmosError, cause: Throwable? = null) : this(
        errorCode = error.code,
        errorMessage = error.message,
        cause = cause
    )
    
    /**
     * Constructor for OsmosError enum with a custom message
     */
    constructor(error: OsmosError, customMessage: String, cause: Throwable? = null) : this(
        errorCode = error.code,
        errorMessage = customMessage,
        cause = cause
    )
}
