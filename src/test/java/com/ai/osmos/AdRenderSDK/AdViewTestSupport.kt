/*
 * Shared fixtures for the ad view tests: a MockWebServer with a path-based dispatcher, SDK
 * initialisation that points every domain at it, JSON builders for ads, and polling helpers that
 * pump the Robolectric main looper. Each test class extends AdViewTestBase. Its @Before starts the
 * server and then initialises the SDK, so a test calls serve() for a unit before banner() or
 * another fetch asks for it. Every request URL is queued in requests, which awaitRequest and
 * matching search later. The View extensions walk a view tree for assertions.
 */
package com.ai.osmos.AdRenderSDK

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.ai.osmos.OsmosSDK
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentLinkedQueue
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The crt values that route an ad to the image, video or carousel renderer; tests use other crt
 * strings, such as the html one, to get the unsupported path.
 */
const val IMAGE_CRT = "osmos_sdk/image/v1/"
const val VIDEO_CRT = "osmos_sdk/video/v1/"
const val CAROUSEL_CRT = "osmos_sdk/carousel/v1/"
/**
 * Size in pixels of the generated PNG; tests check that the decoded bitmap has exactly these
 * dimensions.
 */
const val PNG_W = 6
const val PNG_H = 4

/**
 * Stand-in ad server, SDK set-up and polling shared by the view tests. Ads are served per ad unit
 * from [units]; media, /events and /aclick answer 200 and every request is recorded.
 */
abstract class AdViewTestBase {
    val server = MockWebServer()
    val units = mutableMapOf<String, List<String>>()
    val requests = ConcurrentLinkedQueue<HttpUrl>()
    /**
     * A real PNG, encoded once per test instance with ImageIO, so image loading decodes actual
     * bytes.
     */
    private val png = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(PNG_W, PNG_H, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Every request is recorded before a reply is chosen, so media, event and click
                // hits all show up in requests.
                val url = request.requestUrl!!
                requests.add(url)
                return when {
                    url.encodedPath.startsWith("/v2/bsda") -> {
                        // Banner fetches send one au[] value; queryParameter takes the first, and
                        // !! fails the dispatch if there is none.
                        val unit = url.queryParameter("au[]")!!
                        // The unit's ads are joined into its JSON array, and an unknown unit gets
                        // an empty array; for example, serve("b", a1) gives {"ads": {"b": [a1]}}.
                        MockResponse().setBody("""{"ads": {"$unit": [${units[unit].orEmpty().joinToString(",")}]}}""")
                    }
                    // This is checked before /media/, so /media/a.png gets image bytes while other
                    // media paths get text that cannot play as video.
                    url.encodedPath.endsWith(".png") -> MockResponse().setBody(Buffer().write(png))
                    url.encodedPath.startsWith("/media/") -> MockResponse().setBody("not really a video")
                    else -> MockResponse().setBody("{}")
                }
            }
        }
        // The server starts before initSdk because url() needs its bound port.
        server.start()
        initSdk()
    }

    @After
    fun stopServer() = server.shutdown()

    /**
     * url("/") gives the bare scheme, host and port with no trailing slash, which serves as the
     * domain_uri.
     */
    fun url(path: String) = server.url(path).toString().trimEnd('/')

    /**
     * Both display_ads and register_event point at the mock server; entries passed in displayAds
     * add to or override that section, as the PIP and interstitial tests do.
     */
    fun initSdk(displayAds: Map<String, Any> = emptyMap()) = OsmosSDK.initialize(
        RuntimeEnvironment.getApplication(),
        mapOf(
            "client_id" to "10088",
            "display_ads" to mapOf("domain_uri" to url("/")) + displayAds,
            "register_event" to mapOf("domain_uri" to url("/"))
        )
    )

    /** A 300x250 media element. */
    fun element(path: String, type: String, closeSec: Int? = null) =
        """{"value": "${url(path)}", "height": 250, "width": 300, "type": "$type"""" +
            (closeSec?.let { """, "close_button_sec": $it""" } ?: "") + "}"

    /**
     * client_id, au and rank are fixed; only uclid, crt and elements vary, and uclid is what the
     * click and event assertions match on.
     */
    fun ad(uclid: String, crt: String, elements: String) =
        """{"client_id": 10088, "au": "unit", "rank": 1, "click_tracking_url": "", "impression_tracking_url": "",
           "uclid": "$uclid", "crt": "$crt", "elements": $elements}"""

    fun serve(unit: String, vararg ads: String) {
        units[unit] = ads.toList()
    }

    /**
     * Fetches the unit for ubid-1 on page home; the !! fails the test if the renderer returns
     * null.
     */
    fun banner(unit: String): Map<String, Any> =
        runBlocking { AdRenderer().fetchBannerAdsWithAu("ubid-1", "home", unit) }!!

    /** Runs the main looper until [probe] gives a value; network and IO work go on meanwhile. */
    fun <T : Any> await(what: String, timeoutMs: Long = 10_000, probe: () -> T?): T {
        // Uses a wall-clock deadline because idling the main looper does not move System time.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Runs every main-looper task that is due before each probe, so posted view updates
            // have landed.
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            // The sleep lets background threads doing network and decoding work make progress
            // between polls.
            Thread.sleep(10)
        }
    }

    fun awaitEmptyView(view: BaseAdView) {
        // takeIf turns false into null, so await keeps polling until the view holds only the empty
        // view.
        await("empty view in $view") { view.showsOnlyEmptyView().takeIf { it } }
    }

    /** Waits for a request to [path] whose query has all of [params]. */
    fun awaitRequest(path: String, vararg params: Pair<String, String>) = await("$path ${params.toList()}") {
        matching(path, *params).firstOrNull()
    }

    /**
     * A request matches when its path is equal and every given key has exactly that value; extra
     * keys are ignored.
     */
    fun matching(path: String, vararg params: Pair<String, String>) = requests.filter { url ->
        url.encodedPath == path && params.all { (k, v) -> url.queryParameter(k) == v }
    }
}

/**
 * Depth first, with the view itself listed before its children.
 */
fun View.descendants(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).descendants() } } ?: emptyList())

/**
 * Every view of type T in the tree, including the receiver.
 */
inline fun <reified T : View> View.all(): List<T> = descendants().filterIsInstance<T>()

/** The view holds nothing but ViewUtils' empty view: one GONE, empty TextView. */
fun BaseAdView.showsOnlyEmptyView() = childCount == 1 &&
    (getChildAt(0) as? android.widget.TextView)?.let { it.visibility == View.GONE && it.text.isEmpty() } == true

/** The drawable resource an ImageView's icon was made from. */
fun android.widget.ImageView.iconRes() = shadowOf(drawable).createdFromResId
