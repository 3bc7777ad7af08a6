/*
 * Checks each AdFetcherSDK fetch method against a MockWebServer. Every test queues a canned body,
 * makes one call, then inspects the recorded request for its method, path and parameters, and
 * compares the result with the body. Display-ad calls go out as GET to /v2/bsda or /v2/bsda/pt,
 * and product-listing calls as GET to /sda. The TPA call goes out as a POST with a JSON body to
 * /sda/v1. The @Before hook runs before each test against the same server instance.
 */
package com.ai.osmos

import com.ai.osmos.AdFetcherSDK.AdFetcherSDK
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdFetcherTest {
    @get:Rule val server = MockWebServer()
    private val sdk = AdFetcherSDK()
    /**
     * One ad unit u1 with an empty ad list; every test expects this exact text back in the result.
     */
    private val body = """{"ads":{"u1":[]}}"""

    @Before fun init() = initWith(server)

    @Test fun displayAdsByAdUnit() = runBlocking {
        server.answer(body)
        // Two ad units and a count of 3; the targeting and extra entries are expected flat in the
        // query string, beside the fixed keys.
        val result = sdk.fetchDisplayAdsWithAu(UBID, "HOME", 3, listOf("u1", "u2"),
            targetingParams = mapOf("pos" to 2), extraParams = mapOf("app" to "shop"))
        val req = server.next()
        assertEquals("GET", req.method)
        assertEquals("/v2/bsda", req.requestUrl!!.encodedPath)
        // Each ad unit goes out as its own repeated au[] value, in the order given.
        assertEquals(listOf("u1", "u2"), req.qs("au[]"))
        // Each key in the second list must give the value at the same position in the first: page
        // type, count, ubid, client id, then the flattened targeting and extra entries, with
        // numbers sent as text.
        assertEquals(listOf("HOME", "3", UBID, CLIENT, "2", "shop"),
            listOf("pt", "pcnt_au", "cli_ubid", "client_id", "pos", "app").map { req.q(it) })
        assertEquals(body, result.data())
        // The result also carries a status flag, true for this successful reply.
        assertEquals(true, result!!["status"])
    }

    @Test fun displayAdsByPageType() = runBlocking {
        server.answer(body)
        val result = sdk.fetchDisplayAdsWithPt(UBID, "CATEGORY", 2, mapOf("pos" to 1))
        val req = server.next()
        assertEquals("GET", req.method)
        // Lookup by page type has its own path and sends no au[] key at all.
        assertEquals("/v2/bsda/pt", req.requestUrl!!.encodedPath)
        assertEquals(listOf("CATEGORY", "2", UBID, CLIENT, "1"),
            listOf("pt", "pcnt_au", "cli_ubid", "client_id", "pos").map { req.q(it) })
        assertNull(req.q("au[]"))
        assertEquals(body, result.data())
    }

    /** fetchPlaAds and its five page helpers; list filters go out as key[], also when filters is null. */
    @Test fun plaAdsAndPageHelpers() = runBlocking {
        server.answer(body)
        // The filters mix a list, which must expand to repeated brand[] values, and a scalar,
        // which goes out as plain min=5.
        val result = sdk.fetchPlaAds(UBID, "pg", "SEARCH", 4,
            filters = mapOf("brand" to listOf("b1", "b2"), "min" to 5), extraParams = mapOf("x" to "y"))
        var req = server.next()
        assertEquals("GET", req.method)
        assertEquals("/sda", req.requestUrl!!.encodedPath)
        assertEquals(listOf(UBID, "SEARCH", "4", CLIENT, "pg", "5", "y"),
            listOf("cli_ubid", "page_type", "pcnt", "client_id", "page_name", "min", "x").map { req.q(it) })
        assertEquals(listOf("b1", "b2"), req.qs("brand[]"))
        assertEquals(body, result.data())

        val ids = listOf("s1", "s2")
        // Each row holds the expected page_type, the repeated key the id list must use (none for
        // the home page) and the call itself; all five hit /sda.
        val helpers = listOf<Triple<String, String?, suspend () -> Map<String, Any?>?>>(
            Triple("HOME", null, { sdk.fetchPlaHomePageAds(UBID, "p", 1) }),
            Triple("CATEGORY", "categories[]", { sdk.fetchPlaCategoryPageAds(UBID, "p", 1, ids, filters = null) }),
            Triple("PRODUCT", "sku_ids[]", { sdk.fetchPlaProductPageAds(UBID, "p", 1, ids, filters = null) }),
            Triple("PURCHASE", "sku_ids[]", { sdk.fetchPlaPurchasePageAds(UBID, "p", 1, ids, filters = null) }),
            Triple("SEARCH", "keywords[]", { sdk.fetchPlaSearchPageAds(UBID, "p", 1, ids, filters = null) }))
        for ((pageType, listKey, call) in helpers) {
            server.answer(body)
            assertEquals(pageType, body, call().data())
            req = server.next()
            assertEquals(pageType, "/sda", req.requestUrl!!.encodedPath)
            assertEquals(listOf(pageType, UBID, CLIENT), listOf("page_type", "cli_ubid", "client_id").map { req.q(it) })
            // Only helpers that take an id list are checked for it; the HOME row has a null key
            // and skips this check.
            listKey?.let { assertEquals(pageType, ids, req.qs(it)) }
        }
    }

    @Test fun tpaAdsPostJsonBody() = runBlocking {
        server.answer(body)
        // Unlike the GET calls, this one puts its fields in a JSON body, and the page type TPA
        // comes from the method, not from an argument.
        val result = sdk.fetchTpaPageAds(UBID, "pg", 2, listOf("s1", "s2"), filters = mapOf("brand" to "b"))
        val req = server.next()
        assertEquals("POST", req.method)
        assertEquals("/sda/v1", req.path)
        val sent = JSONObject(req.body.readUtf8())
        // Numbers keep their JSON type here (pcnt is 2, not "2"), and the filter entry brand sits
        // at the top level of the body.
        assertEquals(listOf(UBID, 2, "TPA", CLIENT, "pg", "b"),
            listOf("cli_ubid", "pcnt", "page_type", "client_id", "page_name", "brand").map { sent.get(it) })
        // The SKU ids go out as one JSON array named sku_ids, not as repeated keys.
        assertEquals("[\"s1\",\"s2\"]", sent.getJSONArray("sku_ids").toString())
        assertEquals(body, result.data())
    }
}
