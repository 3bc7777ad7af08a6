/*
 * Sends ad impression, click, video action and video progress events through one RegisterEvent
 * instance, each launched on Dispatchers.IO in the caller's scope so the call returns at once. Any
 * Exception from a registration is caught inside its coroutine and reported as NETWORK_FAILURE to
 * the optional error callback. If no callback is set, failures are dropped.
 */
package com.ai.osmos.AdRenderSDK

import com.ai.osmos.EventSDK.RegisterEvent
import com.ai.osmos.utils.ErrorCallback
import com.ai.osmos.utils.ExceptionHandler
import com.ai.osmos.utils.OsmosError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Event sends run in the scope passed in here, so cancelling that scope also stops sends that have
 * not finished.
 */
class AdTracker(private val coroutineScope: CoroutineScope) {

    private val registerEvent = RegisterEvent()
    internal var errorCallback: ErrorCallback? = null

    /**
     * The callback gets the code and message from the ExceptionHandler plus the handler itself,
     * and it runs on the IO thread that failed, not the caller's thread.
     */
    private fun errorLog(msg: String, errorType: OsmosError, exception: Throwable? = null) {
        val exceptionHandler = ExceptionHandler(errorType, msg, exception)
        errorCallback?.onError(exceptionHandler.errorCode, exceptionHandler.errorMessage, exceptionHandler)
    }

    fun setErrorCallback(callback: ErrorCallback?) {
        this.errorCallback = callback
    }

    internal fun trackImpression(uclid: String, cliUbid: String) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                // RegisterEvent takes cliUbid before uclid, the reverse of this method's
                // parameters, and every impression is sent with a count of 1 and no extra fields.
                registerEvent.registerAdImpressionEvent(cliUbid, uclid, 1, emptyMap())
            } catch (e: Exception) {
                errorLog(
                    "Impression tracking failed: ${e.message}",
                    OsmosError.NETWORK_FAILURE,
                    e
                )
            }
        }
    }

    internal fun trackAdClick(uclid: String, cliUbid: String) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                registerEvent.registerAdClickEvent(cliUbid, uclid, emptyMap())
            } catch (e: Exception) {
                errorLog(
                    "Click tracking failed: ${e.message}",
                    OsmosError.NETWORK_FAILURE,
                    e
                )
            }
        }
    }

    internal fun videoActionClick(
        uclid: String,
        cliUbid: String,
        actionType: String,
        videoViewSec: Int
    ) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                // In the call below, videoViewSec comes before actionType, unlike this method's
                // own parameter order.
                registerEvent.registerVideoActionEvent(
                    cliUbid,
                    uclid,
                    videoViewSec,
                    actionType,
                    emptyMap()
                )
            } catch (e: Exception) {
                errorLog(
                    "Video action tracking failed: ${e.message}",
                    OsmosError.NETWORK_FAILURE,
                    e
                )
            }
        }
    }

    internal fun videoProgressEvent(
        uclid: String,
        cliUbid: String,
        videoViewSec: Int,
        videoDurationSec: Int
    ) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                registerEvent.registerVideoProgressEvent(
                    cliUbid,
                    uclid,
                    videoViewSec,
                    videoDurationSec,
                    emptyMap()
                )
            } catch (e: Exception) {
                errorLog(
                    "Video progress tracking failed: ${e.message}",
                    OsmosError.NETWORK_FAILURE,
                    e
                )
            }
        }
    }

}
