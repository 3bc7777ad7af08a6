/*
 * Drives AdRenderer against a MockWebServer that init installs as the domain of every config
 * section, and checks how served JSON turns into typed ads. The helpers ad, element and served
 * build the response body from string templates, so each test writes only the uclid, crt and
 * element payload that matter. The crt prefix decides which ad class the checks expect. Each fetch
 * queues one answer and then takes one recorded request with next, so answers and requests must
 * stay paired in order, or a later check reads the wrong request.
 */
package com.ai.osmos

import com.ai.osmos.AdRenderSDK.AdElement
import com.ai.osmos.AdRenderSDK.AdRenderer
import com.ai.osmos.AdRenderSDK.CarouselAd
import com.ai.osmos.AdRenderSDK.CarouselAdElement
import com.ai.osmos.AdRenderSDK.CarouselAdElementsWrapper
import com.ai.osmos.AdRenderSDK.HashMixer
import com.ai.osmos.AdRenderSDK.ImageAd
import com.ai.osmos.AdRenderSDK.MediaElement
import com.ai.osmos.AdRenderSDK.MultiAd
import com.ai.osmos.AdRenderSDK.VideoAd
import com.ai.osmos.AdRenderSDK.toMap
import com.ai.osmos.AdRenderSDK.toMapList
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Creative prefixes placed in the crt field: the tests pair IMAGE with ImageAd, VIDEO with VideoAd
 * and CAROUSEL with CarouselAd.
 */
private const val IMAGE = "osmos_sdk/image/v1/"
private const val VIDEO = "osmos_sdk/video/v1/"
private const val CAROUSEL = "osmos_sdk/carousel/v1/"

/**
 * Builds one served ad. The uclid also ends both tracking URLs, so each ad in a multi-ad answer
 * can be told apart. client_id 1001 comes back as the Long 1001L in the parsed ad.
 */
private fun ad(uclid: String, crt: String, elements: String) =
    """{"client_id":1001,"au":"u1","rank":1,"click_tracking_url":"http://c/$uclid",""" +
        """"impression_tracking_url":"http://i/$uclid","uclid":"$uclid","crt":"$crt","elements":$elements}"""

/**
 * One media element with a fixed 250 by 300 size, a one-item landing_product_list and an explicit
 * null close_button_sec, which the parsed AdElement must keep as null.
 */
private fun element(type: String, value: String) =
    """{"value":"$value","height":250,"width":300,"type":"$type","destination_url":"http://d",""" +
        """"landing_product_list":[{"sku_id":"s1"}],"video_progress_sec":5,"close_button_sec":null}"""

/**
 * Wraps the ads under the ad unit key u1, the same au that every fetch below asks for.
 */
private fun served(vararg ads: String) = """{"ads":{"u1":[${ads.joinToString(",")}]}}"""

@RunWith(RobolectricTestRunner::class)
class AdRendererTest {
    @get:Rule val server = MockWebServer()
    private val renderer = AdRenderer()

    /**
     * Runs before each test, so every test starts from a config whose display_ads, pla_ads and
     * register_event sections point at this test's server.
     */
    @Before fun init() = initWith(server)

    @Test fun threeFetchesGiveParsedAds() = runBlocking {
        server.answer(served(ad("img", IMAGE, element("image", "http://m/a.png"))))
        // The result map holds the parsed ad under the key ad. The cast fails the test if crt
        // IMAGE did not yield an ImageAd.
        val image = renderer.fetchBannerAdsWithAu(UBID, "HOME", "u1")!!["ad"] as ImageAd
        val req = server.next()
        assertEquals("/v2/bsda", req.requestUrl!!.encodedPath)
        assertEquals(listOf("u1"), req.qs("au[]"))
        // A single-unit fetch sends pcnt_au 1, while the multi-ad fetch below sends its count
        // argument instead.
        assertEquals(listOf("1", UBID, "HOME"), listOf(req.q("pcnt_au"), req.q("cli_ubid"), req.q("pt")))
        // cli_ubid is not in the served JSON, so the renderer must copy the caller's UBID onto the
        // ad.
        assertEquals(listOf(1001L, "u1", "img", UBID), listOf(image.client_id, image.au, image.uclid, image.cli_ubid))
        // landing_product_list is taken from the parsed ad itself, so this equality checks only
        // the other fields. The line after checks the list's content.
        assertEquals(AdElement("http://m/a.png", 250, 300, "image", "http://d",
            image.elements.landing_product_list, 5, null), image.elements)
        assertEquals("s1", image.elements.landing_product_list.single().sku_id)

        server.answer(served(ad("vid", VIDEO, element("video", "http://m/v.mp4"))))
        val video = renderer.fetchBannerAdsWithAu(UBID, "HOME", "u1")!!["ad"] as VideoAd
        assertEquals(listOf("vid", "http://m/v.mp4"), listOf(video.uclid, video.elements.value))
        // The request is still taken so that the queue stays in step with the next answer.
        server.next()

        // Two identical cards check that both are parsed, and that media keeps only value, height,
        // width and type.
        val card = """{"media":{"value":"http://m/c.png","height":10,"width":20,"type":"image"},"destination_url":"http://d/1"}"""
        server.answer(served(ad("car", CAROUSEL, """{"carousel_cards":[$card,$card]}""")))
        val carousel = renderer.fetchCarouselAdWithAu(UBID, "HOME", "u1")!!["ad"] as CarouselAd
        assertEquals(UBID, carousel.cli_ubid)
        assertEquals(List(2) { CarouselAdElement(MediaElement("http://m/c.png", 10, 20, "image"), "http://d/1") },
            carousel.elements.carousel_cards)
        server.next()

        server.answer(served(ad("m1", IMAGE, element("image", "http://m/1.png")), ad("m2", VIDEO, element("video", "http://m/2.mp4"))))
        // Asking for 2 ads sends pcnt_au 2. The result is a plain list with one MultiAd per served
        // ad, whether its crt is IMAGE or VIDEO.
        val multi = renderer.fetchMultiAdCarouselWithAu(UBID, "HOME", "u1", 2)!!["ad"] as List<*>
        assertEquals("2", server.next().q("pcnt_au"))
        assertEquals(listOf("m1", "m2"), multi.map { (it as MultiAd).uclid })
        assertEquals(listOf(UBID, UBID), multi.map { (it as MultiAd).cli_ubid })
    }

    @Test fun bodyThatIsNotAdJsonIsParsingError() = runBlocking {
        // Three bodies that fail in different ways: not JSON, JSON without ads, and an ad missing
        // crt and elements.
        for (body in listOf("<html>oops</html>", """{"result":[]}""", served("""{"au":"u1"}"""))) {
            server.answer(body)
            // A fresh recorder for each body, so codes hold exactly one ERROR_PARSING_AD_DATA per
            // failure.
            val errors = Errors()
            // The body is passed as the assertion message, so a failure names the body that broke.
            assertNull(body, renderer.fetchBannerAdsWithAu(UBID, "HOME", "u1", errorCallback = errors))
            assertEquals(body, listOf("ERROR_PARSING_AD_DATA"), errors.codes)
        }
    }

    /** The maps handed to click listeners, and HashMixer. */
    @Test fun adMapsAndHashMixer() {
        val element = AdElement("http://m/a.png", 250, 300, "image", "http://d")
        // For an ImageAd, the map adds elementsType IMAGE, and the elements become a nested map.
        val image = ImageAd(1001, "u1", 1, "c", "i", "img", IMAGE, element, cli_ubid = UBID).toMap()
        assertEquals(listOf(1001L, "u1", 1, "img", IMAGE, UBID, "IMAGE"),
            listOf("client_id", "au", "rank", "uclid", "crt", "cli_ubid", "elementsType").map { image[it] })
        assertEquals("http://m/a.png", (image["elements"] as Map<*, *>)["value"])
        assertEquals(false, image.containsKey("adMetadata")) // null values are dropped

        val card = CarouselAdElement(MediaElement("http://m/c.png", 10, 20, "image"), "http://d/1")
        // For a carousel, the cards are lifted to a top-level carousel_cards key as nested maps,
        // and elementsType is CAROUSEL.
        val carousel = CarouselAd(1001, "u1", 1, "c", "i", "car", CAROUSEL, CarouselAdElementsWrapper(listOf(card))).toMap()
        assertEquals(listOf(mapOf("media" to mapOf("value" to "http://m/c.png", "height" to 10, "width" to 20, "type" to "image"),
            "destination_url" to "http://d/1")), carousel["carousel_cards"])
        assertEquals("CAROUSEL", carousel["elementsType"])

        // toMapList maps each MultiAd in order and tags every map MULTI_AD, whatever its crt.
        val multi = listOf("m1", "m2").map { MultiAd(1001, "u1", 1, "c", "i", it, IMAGE, element) }.toMapList()
        assertEquals(listOf("m1", "m2"), multi.map { it["uclid"] })
        assertEquals(listOf("MULTI_AD", "MULTI_AD"), multi.map { it["elementsType"] })

        // mixHash adds the number to the string's hashCode, then multiplies by the factor, so a
        // factor of 0 yields 0.
        assertEquals(("osmos".hashCode() + 5) * 31, HashMixer.mixHash("osmos", 5, 31))
        assertEquals(0, HashMixer.mixHash("osmos", 5, 0))
    }
}
