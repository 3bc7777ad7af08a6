/*
 * Checks the wire form of RegisterEvent calls against a MockWebServer. Each event goes out as a
 * POST whose query string carries the caller's values plus the cli_ubid and client_id shared by
 * every request. Clicks go to /aclick with no event_name, and the six other events go to /events
 * with one. A second test checks parameter rules: defaults are filled in, extraParams are kept
 * only for keys an event allows, and a caller's extra overrides a default. Each call is paired in
 * order with one queued answer and one taken request.
 */
package com.ai.osmos

import com.ai.osmos.EventSDK.RegisterEvent
import com.ai.osmos.EventSDK.RegisterEvent.Product
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RegisterEventTest {
    @get:Rule val server = MockWebServer()
    private val events = RegisterEvent()

    @Before fun init() = initWith(server)

    /** Each of the seven events: path, event_name and the caller's values, and the server's answer back.
     *  A purchase keeps a slot for each missing price, quantity or merchant, so the lists line up with sku_id. */
    @Test fun sevenEventsReachTheServer() = runBlocking {
        // Each case holds the expected path, the expected query values and a suspend lambda, so
        // the call is deferred until its answer has been queued.
        val cases = listOf<Triple<String, Map<String, String>, suspend () -> Map<String, Any>?>>(
            Triple("/aclick", mapOf("uclid" to "uc1"), { events.registerAdClickEvent(UBID, "uc1") }),
            Triple("/events", mapOf("event_name" to "viewproduct", "sku_id" to "s1", "product_prices" to "9", "seller_id" to "m1"),
                { events.registerViewProductEvent(UBID, "s1", "9", "m1") }),
            Triple("/events", mapOf("event_name" to "funnel_add2cart", "sku_id" to "s2", "product_prices" to "7"),
                { events.registerAdd2CartEvent(UBID, "s2", "7") }),
            Triple("/events", mapOf("event_name" to "funnel_salecomplete", "sales" to "30", "item_identifier" to "o1",
                "sku_id" to "A|B|C", "product_prices" to "10||5", "product_quantities" to "2|1|", "seller_id" to "m1||"),
                { events.registerPurchaseEvent(UBID, 30, "o1", listOf(Product("A", "10", "2", "m1"), Product("B", null, "1"), Product("C", "5", null))) }),
            Triple("/events", mapOf("event_name" to "funnel_impression", "uclid" to "uc2", "position" to "0"),
                { events.registerAdImpressionEvent(UBID, "uc2", 0) }),
            Triple("/events", mapOf("event_name" to "funnel_video_progress", "uclid" to "uc3", "video_view_sec" to "4", "video_duration_sec" to "10"),
                { events.registerVideoProgressEvent(UBID, "uc3", 4, 10) }),
            Triple("/events", mapOf("event_name" to "funnel_video_action", "uclid" to "uc4", "video_view_sec" to "2", "action_type" to "mute"),
                { events.registerVideoActionEvent(UBID, "uc4", 2, "mute") }))
        for ((path, expected, call) in cases) {
            // The answer body includes the path, so a mixed-up pairing would fail the data check.
            server.answer("""{"ok":"$path"}""")
            val result = call()
            val req = server.next()
            assertEquals("POST", req.method)
            assertEquals(path, req.requestUrl!!.encodedPath)
            // Only the expected keys are compared, so extra parameters in the request do not fail
            // the test. A missing key reads back as null.
            val sent = expected + mapOf("cli_ubid" to UBID, "client_id" to CLIENT)
            assertEquals(sent, sent.keys.associateWith { req.q(it) })
            assertEquals("""{"ok":"$path"}""", result.data())
        }
    }

    /** The event rules of QueryParameterBuilder as they show in the request. */
    @Test fun eventParameterRules() = runBlocking {
        val extra = mapOf("foo" to "bar", "seller_id" to "m9")
        // Three answers are queued up front, one for each call below, and are used in order.
        repeat(3) { server.answer("{}") }
        events.registerViewProductEvent(UBID, "s1", extraParams = extra)
        var req = server.next()
        assertEquals("1", req.q("product_quantities")) // default quantity
        assertEquals("m9", req.q("seller_id"))
        assertNull(req.q("foo")) // not in this event's list

        // A caller-supplied product_quantities overrides the default of 1.
        events.registerAdd2CartEvent(UBID, "s2", extraParams = mapOf("product_quantities" to "3"))
        assertEquals("3", server.next().q("product_quantities"))

        // The click event gets the same extras: seller_id is allowed, foo is not, and no
        // event_name is sent.
        events.registerAdClickEvent(UBID, "uc1", extraParams = extra)
        req = server.next()
        assertNull(req.q("event_name"))
        assertNull(req.q("foo"))
        assertEquals(listOf("uc1", "m9"), listOf(req.q("uclid"), req.q("seller_id")))
    }
}
