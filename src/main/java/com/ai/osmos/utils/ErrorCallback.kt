package com.ai.osmos.utils

/**
 * Error callback interface for handling SDK errors
 */
interface ErrorCallback {

    /**
     * Called when an error occurs
     * @param errorCode The error code
     * @param errorMessage The error message
     * @param throwable The throwable that caused the error (optional)
     */
    fun onError(errorCode: String, errorMessage: String, throwable: Throwable? = null)
}
