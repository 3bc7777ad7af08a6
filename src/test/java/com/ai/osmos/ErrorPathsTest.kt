/*
 * Exercises the failure routes where AdFetcherSDK and RegisterEvent report through the
 * errorCallback and return null instead of throwing. Config problems are caught before any network
 * use, which the tests prove by a request count of zero. Server and transport failures come back
 * as ERROR_BAD_STATUS and ERROR_NETWORK_FAILURE. A cancelled caller must stop at its suspended
 * call without reporting anything.
 */
package com.ai.osmos

import com.ai.osmos.AdFetcherSDK.AdFetcherSDK
import com.ai.osmos.EventSDK.RegisterEvent
import com.ai.osmos.utils.ConfigManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ErrorPathsTest {
    @get:Rule val server = MockWebServer()
    private val fetcher = AdFetcherSDK()
    private val events = RegisterEvent()
    /**
     * One recorder is shared by all calls within a test, so codes lists them in call order.
     */
    private val errors = Errors()

    @Test fun beforeInitIsConfigurationError() = runBlocking {
        // Loading an empty string leaves no config loaded, so every call below runs uninitialised.
        ConfigManager.loadConfigFromString("")
        assertNull(fetcher.fetchDisplayAdsWithAu(UBID, "HOME", 1, listOf("u1"), errorCallback = errors))
        assertNull(fetcher.fetchPlaAds(UBID, "p", "HOME", 1, errorCallback = errors))
        assertNull(events.registerAdClickEvent(UBID, "uc", errorCallback = errors))
        assertNull(events.registerAdImpressionEvent(UBID, "uc", errorCallback = errors))
        assertEquals(List(4) { "ERROR_CONFIGURATION" }, errors.codes)
        assertEquals(0, server.requestCount)
    }

    @Test fun missingSectionIsNotConfigured() = runBlocking {
        // Only client_id is set, so each call finds its section missing. Both PLA fetch kinds
        // share the PLA code, and both events share the register_event code.
        OsmosSDK.initialize(app, mapOf("client_id" to CLIENT))
        fetcher.fetchDisplayAdsWithPt(UBID, "HOME", 1, errorCallback = errors)
        fetcher.fetchPlaSearchPageAds(UBID, "p", 1, listOf("k"), errorCallback = errors)
        fetcher.fetchTpaPageAds(UBID, "p", 1, listOf("s"), errorCallback = errors)
        events.registerViewProductEvent(UBID, "s", errorCallback = errors)
        events.registerAdClickEvent(UBID, "uc", errorCallback = errors)
        assertEquals(listOf("ERROR_DISPLAY_ADS_NOT_CONFIGURED", "ERROR_PLA_ADS_NOT_CONFIGURED",
            "ERROR_PLA_ADS_NOT_CONFIGURED", "ERROR_REGISTER_EVENT_NOT_CONFIGURED",
            "ERROR_REGISTER_EVENT_NOT_CONFIGURED"), errors.codes)
        assertEquals(0, server.requestCount)
    }

    @Test fun serverFailuresReachTheCallback() = runBlocking {
        initWith(server)
        // Answers are used in queue order: the fetch gets the 404, whose body becomes the message,
        // and the event gets the empty 500, whose message is built from the status line.
        server.answer("no such unit", 404)
        server.answer("", 500)
        val messages = mutableListOf<String>()
        // A local callback that keeps messages as well as codes, since Errors records only codes.
        val callback = object : com.ai.osmos.utils.ErrorCallback {
            override fun onError(errorCode: String, errorMessage: String, throwable: Throwable?) {
                messages += "$errorCode|$errorMessage"
            }
        }
        assertNull(fetcher.fetchDisplayAdsWithAu(UBID, "HOME", 1, listOf("u1"), errorCallback = callback))
        assertNull(events.registerVideoActionEvent(UBID, "uc", 1, "mute", errorCallback = callback))
        // With the server shut down, the next call cannot connect. Only its code is checked, not
        // its message.
        server.shutdown() // nothing listens any more
        assertNull(fetcher.fetchTpaPageAds(UBID, "p", 1, listOf("s"), errorCallback = callback))
        assertEquals(listOf("ERROR_BAD_STATUS|no such unit", "ERROR_BAD_STATUS|HTTP 500: Server Error"),
            messages.take(2))
        assertEquals("ERROR_NETWORK_FAILURE", messages[2].substringBefore('|'))
        // Exactly three messages: each failure is reported once.
        assertEquals(3, messages.size)
    }

    /** A caller cancelled while its fetch waits for the server stops there, with nothing reported. */
    @Test fun cancelledFetchStopsWithoutError() = runBlocking {
        initWith(server)
        // The headers are delayed by a second, so the fetch is still waiting when it is cancelled.
        server.enqueue(MockResponse().setBody("{}").setHeadersDelay(1, TimeUnit.SECONDS))
        var carriedOn = false
        // The call runs on IO so that runBlocking's thread stays free to block in server.next.
        val caller = launch(Dispatchers.IO) {
            fetcher.fetchDisplayAdsWithPt(UBID, "HOME", 1, errorCallback = errors)
            carriedOn = true
        }
        // Waits until the request has arrived, so the cancel hits the fetch mid-wait rather than
        // before it starts.
        server.next()
        caller.cancelAndJoin()
        assertEquals(emptyList<String>(), errors.codes)
        // carriedOn stays false only if the cancellation leaves the fetch as cancellation rather
        // than turning into a normal return.
        assertFalse(carriedOn)
    }
}
