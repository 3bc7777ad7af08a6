/*
 * Initialises the SDK with one config that points display, product-listing and event requests at
 * the same server URL. Then, in a main-thread coroutine, it fetches ads for six ad units one after
 * another. Each ad is wrapped in its SDK view, appended to a vertical layout and recorded in
 * adViews, and then seven events are sent. report, describeTree and loaded walk the resulting view
 * tree, including the window's decor view where the PIP view ends up, so a driver can poll for
 * completion and print what was rendered. onDestroy cancels the scope, which stops any fetch or
 * event still pending.
 */
package com.ai.osmos.example

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.app.ComponentActivity
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.AdRenderSDK.AdRenderer
import com.ai.osmos.AdRenderSDK.BannerAdView
import com.ai.osmos.AdRenderSDK.BaseAdView
import com.ai.osmos.AdRenderSDK.CarouselAdView
import com.ai.osmos.AdRenderSDK.ImageAd
import com.ai.osmos.AdRenderSDK.InAppPIPView
import com.ai.osmos.AdRenderSDK.InterstitialAdView
import com.ai.osmos.AdRenderSDK.MultiAdCarouselView
import com.ai.osmos.AdRenderSDK.PIPAdView
import com.ai.osmos.AdRenderSDK.VideoAd
import com.ai.osmos.EventSDK.RegisterEvent
import com.ai.osmos.OsmosSDK
import com.ai.osmos.utils.ErrorCallback
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * A host app's screen: initialises the SDK against the stand-in ad server, fetches one ad per ad
 * unit, shows each in its SDK view and sends one event of each kind.
 * (androidx.core's ComponentActivity is a LifecycleOwner, as an AppCompatActivity would be.)
 */
class ExampleActivity : ComponentActivity() {
    /**
     * Runs on the main dispatcher, so views can be built and added directly after each suspending
     * fetch returns.
     */
    private val scope = MainScope()
    /**
     * Every fetch and event sends the same value, so the events refer to the same user as the ads.
     */
    private val cliUbid = "example-ubid-42"
    private val pageType = "HOME"
    /**
     * Shared by initialisation, every fetch, every view and every event call; it only prints, so
     * errors appear in the output and nothing else reacts to them.
     */
    private val errors = object : ErrorCallback {
        override fun onError(errorCode: String, errorMessage: String, throwable: Throwable?) {
            println("SDK error $errorCode: $errorMessage")
        }
    }

    /** The ad views by name, in the order shown. */
    val adViews = linkedMapOf<String, View>()
    /**
     * Stays 0 until all seven event calls have returned; loaded() waits for exactly 7.
     */
    var eventsSent = 0
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The example.server system property overrides the default URL given here.
        val server = System.getProperty("example.server", "http://127.0.0.1:8080")
        // close_button_sec 2 is the delay the runner waits out before the interstitial's close
        // button appears, and video_progress_sec 3 matches the progress event sent in sendEvents.
        OsmosSDK.initialize(this, mapOf(
            "client_id" to "10088010",
            "debug" to true,
            "display_ads" to mapOf("domain_uri" to server, "close_button_sec" to 2,
                "pip_ad_width" to 160, "pip_ad_height" to 90),
            "pla_ads" to mapOf("domain_uri" to server),
            "register_event" to mapOf("domain_uri" to server, "video_progress_sec" to 3)
        ), errors)
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(layout)

        // Each fetch awaits the previous one, and no view is added until all six have returned, so
        // one slow ad unit delays the whole screen.
        scope.launch {
            val renderer = AdRenderer()
            // orEmpty turns a null result into an empty map, which is passed to the view
            // constructor as is.
            suspend fun banner(au: String) =
                renderer.fetchBannerAdsWithAu(cliUbid, pageType, au, errorCallback = errors).orEmpty()
            val image = banner("banner_image")
            val video = banner("banner_video")
            val carousel = renderer.fetchCarouselAdWithAu(cliUbid, pageType, "carousel", errorCallback = errors).orEmpty()
            val multi = renderer.fetchMultiAdCarouselWithAu(cliUbid, pageType, "multi_ad", 3, errorCallback = errors).orEmpty()
            val interstitial = banner("interstitial")
            val pip = banner("pip")
            // Inside launch, this is the coroutine scope, so the activity is named explicitly for
            // the view constructors.
            val a = this@ExampleActivity
            show(layout, "banner (image)", BannerAdView(a, image, errorCallback = errors))
            show(layout, "banner (video)", BannerAdView(a, video, errorCallback = errors))
            show(layout, "carousel", CarouselAdView(a, carousel, errorCallback = errors).apply {
                // A card tap arrives here with the whole carousel ad's map and that card's
                // destination URL.
                itemClickedListener = { ad, url -> println("carousel card clicked: $url (${ad["uclid"]})") }
            })
            show(layout, "multi-ad carousel", MultiAdCarouselView(a, multi, errorCallback = errors))
            show(layout, "interstitial", InterstitialAdView(a, interstitial, errorCallback = errors))
            show(layout, "pip", PIPAdView(a, pip, errorCallback = errors))
            // The uclids are read from the "ad" entry of the two banner maps; a missing or
            // differently typed entry gives an empty string, and the events are still sent.
            sendEvents((image["ad"] as? ImageAd)?.uclid.orEmpty(), (video["ad"] as? VideoAd)?.uclid.orEmpty())
        }
    }

    /**
     * Names label the click log and key adViews; reusing a name would replace the map entry yet
     * still add a second view to the layout.
     */
    private fun show(layout: LinearLayout, name: String, view: BaseAdView) {
        view.adClickedListener = { ad -> println("$name clicked: ${ad["uclid"]}") }
        adViews[name] = view
        layout.addView(view)
    }

    /** One event of each kind, as a shop would send them. */
    private suspend fun sendEvents(imageUclid: String, videoUclid: String) {
        val events = RegisterEvent()
        val product = RegisterEvent.Product("SKU-1", "499", "2", "seller-7")
        // listOf evaluates the suspending calls in order, so the seven events go out one at a
        // time; each result is a nullable map.
        val results = listOf(
            "ad click" to events.registerAdClickEvent(cliUbid, imageUclid, errorCallback = errors),
            "view product" to events.registerViewProductEvent(cliUbid, "SKU-1", "499", "seller-7", errorCallback = errors),
            "add to cart" to events.registerAdd2CartEvent(cliUbid, "SKU-1", "499", "seller-7", errorCallback = errors),
            "purchase" to events.registerPurchaseEvent(cliUbid, 998, "order-1001", listOf(product), errorCallback = errors),
            "impression" to events.registerAdImpressionEvent(cliUbid, imageUclid, 1, errorCallback = errors),
            "video progress" to events.registerVideoProgressEvent(cliUbid, videoUclid, 3, 10, errorCallback = errors),
            "video action" to events.registerVideoActionEvent(cliUbid, videoUclid, 3, "mute", errorCallback = errors)
        )
        // Prints the response's code, or "failed" when the result is null or its "response" entry
        // is not a map.
        results.forEach { (name, r) -> println("event $name -> ${(r?.get("response") as? Map<*, *>)?.get("code") ?: "failed"}") }
        // Set in one step after every call has returned, which is what loaded() keys on.
        eventsSent = results.size
    }

    /** What each ad view holds; the PIP itself sits in the decor view. */
    fun report(): List<String> = adViews.map { (name, view) ->
        val pip = if (view is PIPAdView) ", decor view: " + pipViews().joinToString { describe(it) }.ifEmpty { "no InAppPIPView" } else ""
        "$name: ${view.javaClass.simpleName}[${describeTree(view)}]$pip"
    }

    /**
     * Plain ViewGroups are flattened, so only the views chosen by shown() are listed.
     */
    fun describeTree(v: View) = shown(v).joinToString { describe(it) }

    /** True once every view is there and each image and video has its media. */
    fun loaded(): Boolean = adViews.size == 6 && eventsSent == 7 && pipViews().isNotEmpty() &&
        (adViews.values + pipViews()).flatMap { all(it) }.all {
            (it !is ImageView || it.drawable != null) && (it !is PlayerView || it.player?.currentMediaItem != null)
        }

    /**
     * Any visibility other than VISIBLE gets the "hidden " prefix; the ImageView branch also
     * catches subclasses and names them by their own class.
     */
    private fun describe(v: View): String = (if (v.visibility == View.VISIBLE) "" else "hidden ") + when (v) {
        is PlayerView -> "PlayerView(media=${v.player?.currentMediaItem?.localConfiguration?.uri})"
        is RecyclerView -> "RecyclerView(items=${v.adapter?.itemCount}: ${children(v).joinToString { describeTree(it) }})"
        is InAppPIPView -> "InAppPIPView(${children(v).joinToString { describeTree(it) }})"
        is ImageView -> "${v.javaClass.simpleName}(image=${v.drawable != null})"
        else -> v.javaClass.simpleName
    }

    /**
     * Searches the whole window rather than adViews, because the PIP view is not placed inside the
     * layout.
     */
    private fun pipViews() = all(window.decorView).filterIsInstance<InAppPIPView>()
    private fun children(v: View) = (v as? ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } }.orEmpty()
    /**
     * Depth-first and pre-order, starting with v itself.
     */
    private fun all(v: View): List<View> = listOf(v) + children(v).flatMap { all(it) }
    /** The views worth naming: leaves, players, lists and PIP views. */
    private fun shown(v: View): List<View> =
        if (v !is ViewGroup || v is PlayerView || v is RecyclerView || v is InAppPIPView) listOf(v) else children(v).flatMap { shown(it) }

    /**
     * Cancels the fetch coroutine before the activity is torn down, so it never adds views to a
     * destroyed screen.
     */
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
