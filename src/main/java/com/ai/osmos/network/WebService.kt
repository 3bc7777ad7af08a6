/*
 * Sends blocking HTTP requests through OkHttp on the IO dispatcher and returns the outcome as a
 * plain map. callApiWithException builds a Request with buildRequest, executes it, reads the body
 * once, and wraps successful results with createResponse. Every failure, including non-2xx
 * statuses, leaves as an ExceptionHandler tagged with an OsmosError category. Each WebService
 * instance creates its OkHttpClient lazily on the first call and reuses it afterwards.
 */
package com.ai.osmos.network

import com.ai.osmos.utils.Constants
import com.ai.osmos.utils.DebugLogger
import com.ai.osmos.utils.ExceptionHandler
import com.ai.osmos.utils.OsmosError
import java.io.IOException
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

class WebService {

    companion object {
        private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }

    /**
     * Created on first use, then shared by every call made through this instance.
     */
    private val okHttpClient: OkHttpClient by lazy { OkHttpClient() }

    private fun buildRequest(
        apiUrl: String,
        methodType: String,
        requestHeaders: Map<String, Any>?,
        requestBody: Map<String, Any>?
    ): Request {
        val builder = Request.Builder()
            .url(apiUrl)
            .addHeader("Accept", "application/json")
        // Header values are stringified, and addHeader keeps duplicates rather than replacing
        // them.
        requestHeaders?.forEach { (k, v) -> builder.addHeader(k, v.toString()) }

        // Empty or missing bodies are sent as an empty JSON object
        fun body(): RequestBody = if (!requestBody.isNullOrEmpty()) {
            RequestBody.create(JSON_MEDIA_TYPE, JSONObject(requestBody).toString())
        } else {
            RequestBody.create(JSON_MEDIA_TYPE, "{}")
        }

        // Upper-casing lets "post" or "Get" match. GET and DELETE carry no body, and any other
        // verb throws before a request is built.
        when (methodType.uppercase()) {
            "GET" -> builder.get()
            "POST" -> builder.post(body())
            "PUT" -> builder.put(body())
            "DELETE" -> builder.delete()
            else -> throw IllegalArgumentException("Unsupported HTTP method: $methodType")
        }
        return builder.build()
    }

    private fun createResponse(
        status: Boolean,
        code: Int,
        data: String?,
        error: String?
    ): Map<String, Any> {
        // For example, (true, 200, "{\"a\":1}", null) gives {status=true, response={code=200,
        // data="{\"a\":1}"}, error=JSONObject.NULL}, and a null data becomes "".
        return mapOf(
            Constants.JSON_KEY_STATUS to status,
            Constants.JSON_KEY_RESPONSE to mapOf(Constants.JSON_KEY_CODE to code, Constants.JSON_KEY_DATA to (data ?: "")),
            Constants.JSON_KEY_ERROR to (error ?: JSONObject.NULL)
        )
    }

    /**
     * Switches to Dispatchers.IO because execute() blocks the thread until the response arrives.
     */
    internal suspend fun callApiWithException(
        apiUrl: String,
        methodType: String,
        requestHeaders: Map<String, Any>? = null,
        requestBody: Map<String, Any>? = null
    ): Map<String, Any> = withContext(Dispatchers.IO) {
        try {
            DebugLogger.log(Constants.LOG_TAG, " API URL = $apiUrl")
            DebugLogger.log(Constants.LOG_TAG, "Api call Method = $methodType")
            DebugLogger.log(Constants.LOG_TAG, "Api parameters = $requestBody")
            DebugLogger.log(Constants.LOG_TAG, "Api headers = ${requestHeaders}")

            val request = buildRequest(apiUrl, methodType, requestHeaders, requestBody)
            // use closes the response and releases its connection even when the when block throws.
            okHttpClient.newCall(request).execute().use { response ->
                val code = response.code

                // string() consumes the body stream, so it is read exactly once here; a null body
                // becomes "".
                val body = response.body?.string().orEmpty()
                // Status codes that carry no response body
                val zeroBodyCodes = setOf(204, 205, 304)
                // Returns from the withContext lambda, which makes this value the result of the
                // whole function.
                return@withContext when {
                    !response.isSuccessful -> {
                        // A server-supplied error body is preferred; otherwise the message falls
                        // back to something like "HTTP 500: Internal Server Error".
                        val errorMessage =
                            if (body.isNotEmpty()) {
                                body
                            } else {
                                "HTTP ${code}: ${response.message}"
                            }
                        throw ExceptionHandler(OsmosError.BAD_STATUS, errorMessage)
                    }

                    // A success with an empty body, for example 200 with no content, is reported
                    // the same way as 204: status true with data "".
                    code in zeroBodyCodes || body.isEmpty() -> {
                        createResponse(true, code, "", null)
                    }

                    else -> {
                        createResponse(true, code, body, null)
                    }
                }
            }
        } catch (url: MalformedURLException) {
            throw ExceptionHandler(OsmosError.BAD_URL, url.message ?: OsmosError.BAD_URL.message, url)
        } catch (timeout: SocketTimeoutException) {
            // SocketTimeoutException is a subclass of IOException, so it has to be caught first to
            // keep its TIMEOUT category.
            throw ExceptionHandler(OsmosError.TIMEOUT, timeout.message ?: OsmosError.TIMEOUT.message, timeout)
        } catch (io: IOException) {
            throw ExceptionHandler(OsmosError.NETWORK_FAILURE, io.message ?: OsmosError.NETWORK_FAILURE.message, io)
        } catch (bad: IllegalArgumentException) {
            // OkHttp's url() throws IllegalArgumentException for a URL it cannot parse, and that
            // case is reported here as BAD_URL.
            throw ExceptionHandler(OsmosError.BAD_URL, bad.message ?: OsmosError.BAD_URL.message, bad)
        } catch (js: JSONException) {
            throw ExceptionHandler(OsmosError.INVALID_REQUEST, js.message ?: OsmosError.INVALID_REQUEST.message, js)
        } catch (os: ExceptionHandler) {
            // The BAD_STATUS error thrown above passes through unchanged, so a later catch cannot
            // rewrap it as UNKNOWN.
            throw os
        } catch (e: Exception) {
            throw ExceptionHandler(OsmosError.UNKNOWN, e.message ?: OsmosError.UNKNOWN.message, e)
        }
    }
}
