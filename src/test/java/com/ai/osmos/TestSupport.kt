package com.ai.osmos

import com.ai.osmos.utils.ErrorCallback
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.RuntimeEnvironment

const val CLIENT = "777"
const val UBID = "ubid-42"

/** Records the codes the SDK hands to a host app's errorCallback. */
class Errors : ErrorCallback {
    val codes = mutableListOf<String>()
    override fun onError(errorCode: String, errorMessage: String, throwable: Throwable?) {
        codes += errorCode
    }
}

val app get() = RuntimeEnvironment.getApplication()

fun MockWebServer.base() = "http://$hostName:$port"

/** Initialises the SDK as a host app does, each named section pointing at [server]. */
fun initWith(
    server: MockWebServer,
    vararg sections: String = arrayOf("display_ads", "pla_ads", "register_event")
) {
    val config = mutableMapOf<String, Any>("client_id" to CLIENT, "debug" to false)
    sections.forEach { config[it] = mapOf("domain_uri" to server.base()) }
    OsmosSDK.initialize(app, config)
}

fun MockWebServer.answer(body: String, code: Int = 200) =
    enqueue(MockResponse().setResponseCode(code).setBody(body))

fun MockWebServer.next(): RecordedRequest = takeRequest(5, TimeUnit.SECONDS)!!

fun RecordedRequest.q(key: String): String? = requestUrl!!.queryParameter(key)

fun RecordedRequest.qs(key: String): List<String?> = requestUrl!!.queryParameterValues(key)

/** The body text WebService hands back in its result map. */
fun Map<String, Any?>?.data(): Any? = (this!!["response"] as Map<*, *>)["data"]
