/*
 * Robolectric tests of BannerAdView and VideoLoader against the mock server. They cover image
 * banners with impression and click tracking, video banners with their player and mute button,
 * early player release, resuming on scroll, the empty view for bad data, size clamping, and the
 * format checks with their error codes. The screen qualifiers give density 2, so the dp-to-px
 * numbers are exact. Most tests serve a unit, fetch it with banner(), put the view into a real
 * activity and poll for the outcome.
 */
package com.ai.osmos.AdRenderSDK

import android.app.Activity
import android.os.Looper
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.media3.ui.PlayerView
import com.ai.osmos.R
import com.ai.osmos.utils.ErrorCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

/** Density 2: 720 x 1280 px. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class BannerAdViewTest : AdViewTestBase() {
    /**
     * Built and set up per test instance, so each test gets a fresh resumed activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun imageBannerShowsPictureTracksImpressionOnceAndClick() {
        serve("b", ad("u-img", IMAGE_CRT, element("/media/a.png", "image")))
        val data = banner("b")
        // A 300x250 creative in a 150x150 dp box; the expected layout size below follows from
        // these numbers.
        val view = BannerAdView(activity, data, width = 150, height = 150)
        val clicks = mutableListOf<Map<String, Any?>>()
        val loads = mutableListOf<Pair<Map<String, Any>, String>>()
        view.adClickedListener = { clicks += it }
        view.onViewLoadListener = { ad, ubid -> loads += ad to ubid }
        // Attaching the view starts the load, so the listeners are set first to catch the first
        // load and any click.
        activity.setContentView(view)

        val image = await("picture") { view.all<ImageView>().firstOrNull { it.drawable != null } }
        val bitmap = (image.drawable as BitmapDrawable).bitmap
        // The drawable holds the decoded 6x4 PNG itself, not a copy scaled to the layout size.
        assertEquals(PNG_W to PNG_H, bitmap.width to bitmap.height)
        // 300x250 creative in a 150x150 dp box: 150x125 dp, 300x250 px
        assertEquals(300 to 250, image.layoutParams.width to image.layoutParams.height)

        // An impression carrying the ad's uclid goes out once the picture shows, and the load
        // listener has been called with the ad's map and the ubid.
        awaitRequest("/events", "event_name" to "funnel_impression", "uclid" to "u-img")
        val ad = data["ad"] as ImageAd
        assertEquals(listOf(ad.toMap() to "ubid-1"), loads)
        // Two more pre-draw passes and a short wait give a second impression the chance to go out;
        // the count must stay at one.
        repeat(2) { image.viewTreeObserver.dispatchOnPreDraw() }
        Thread.sleep(300)
        assertEquals(1, matching("/events", "event_name" to "funnel_impression").size)

        // A tap passes the ad's map to the listener at once and sends a click to /aclick with the
        // uclid and ubid.
        image.performClick()
        assertEquals(listOf(ad.toMap()), clicks)
        awaitRequest("/aclick", "uclid" to "u-img", "cli_ubid" to "ubid-1")
    }

    @Test
    fun videoBannerShowsPlayerWithAdUrlAndMuteButton() {
        serve("v", ad("u-vid", VIDEO_CRT, element("/media/v.mp4", "video")))
        val view = BannerAdView(activity, banner("v"))
        activity.setContentView(view)

        val playerView = await("player") { view.all<PlayerView>().firstOrNull { it.player != null } }
        // The player's media item is the ad's own URL.
        assertEquals(url("/media/v.mp4"), playerView.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        val container = playerView.parent as ViewGroup
        // The mute button sits beside the PlayerView in the same container and starts with the
        // mute icon.
        val muteButton = (0 until container.childCount).map(container::getChildAt).single { it is ImageButton }
        assertEquals(R.drawable.mute, (muteButton as ImageButton).iconRes())
    }

    /**
     * A main-thread scope with a SupervisorJob, shared by the loader and its tracker, so one
     * failing child does not cancel the others.
     */
    private fun videoLoader() = CoroutineScope(SupervisorJob() + Dispatchers.Main).let { VideoLoader(it, AdTracker(it)) }

    /**
     * A video ad built directly, without a fetch, for the tests that drive VideoLoader alone.
     */
    private fun videoAd() = VideoAd(1, "au", 1, "", "", "u-vid", VIDEO_CRT, AdElement(url("/media/v.mp4"), 250, 300, "video"))

    @Test
    fun videoReleasedBeforeItsLoadRunsReleasesItsPlayer() {
        val loader = videoLoader()
        // The player is registered in playerMap as soon as the view is created, before its load
        // runs, so it can be released early.
        val playerView = loader.createVideoView(activity, videoAd(), false, 150, 125, "ubid-1").all<PlayerView>().single()
        val player = loader.playerMap.getValue(playerView)
        // Released before the main looper runs, so the pending load has not attached the player
        // yet.
        loader.releasePlayer(playerView)
        assertTrue(player.isReleased)
        shadowOf(Looper.getMainLooper()).idle() // the cancelled load attaches nothing
        assertNull(playerView.player)
    }

    /** A video that was to play goes on when it scrolls back on screen, but not once the user paused it. */
    @Test
    fun scrollingBackResumesOnlyAVideoThatWasPlaying() {
        val loader = videoLoader()
        val container = loader.createVideoView(activity, videoAd(), false, 150, 125, "ubid-1")
        activity.setContentView(container)
        val playerView = container.all<PlayerView>().single()
        val player = await("player") { playerView.player }
        fun scroll(onScreen: Boolean) {
            // A huge Y offset puts the view off screen, and dispatching the scroll event makes the
            // loader check visibility again.
            playerView.translationY = if (onScreen) 0f else 100_000f
            ReflectionHelpers.callInstanceMethod<Any>(playerView.viewTreeObserver, "dispatchOnScrollChanged")
        }
        // After going off screen and back, playWhenReady is still true.
        scroll(true); scroll(false); scroll(true)
        assertTrue(player.playWhenReady)
        // pause marks a pause by the user, after which scrolling back must not restart playback.
        loader.pause(playerView)
        scroll(false); scroll(true)
        assertFalse(player.playWhenReady)
    }

    @Test
    fun emptyOrUnsupportedDataShowsOnlyEmptyView() {
        serve("x", ad("u-x", "osmos_sdk/html/v1/", element("/media/a.png", "image")))
        // Three bad inputs: no ad key, an ad that is a plain string, and a real ad with an
        // unsupported crt.
        for (data in listOf(emptyMap(), mapOf("ad" to "not an ad"), banner("x"))) {
            val view = BannerAdView(activity, data)
            activity.setContentView(view)
            awaitEmptyView(view)
        }
    }

    @Test
    fun sizesStayDpWhenTheyFitElseClampToScreenPx() {
        val view = BannerAdView(activity, emptyMap())
        // Height 100 and width 200 dp fit the 360x640 dp screen, so the result keeps the dp values
        // (width first) and the same position. In the clamped case below, x becomes 720 - 600 =
        // 120 and y becomes 1280 - 1280 = 0, so the box ends at the screen edge.
        assertEquals(MaxSizeResult(200, 100, false, Coordinates(10, 20)), view.setMaxHeightWidth(100, 200, Coordinates(10, 20)))
        // 300 x 1000 dp is 600 x 2000 px: clamped to 600 x 1280 and moved back on screen
        assertEquals(MaxSizeResult(600, 1280, true, Coordinates(120, 0)), view.setMaxHeightWidth(1000, 300, Coordinates(500, 900)))
        // The media keeps its aspect ratio inside the box: 600x400 in 300x300 scales by 0.5 to
        // 300x200, and 100x400 scales by 0.75 to 75x300.
        assertEquals(300 to 200, view.getAdDimensions(300, 300, 600, 400))
        assertEquals(75 to 300, view.getAdDimensions(300, 300, 100, 400))
    }

    @Test
    fun formatChecksReportTheirErrorCodes() {
        val codes = mutableListOf<String>()
        // Collects every error code the view reports through its callback.
        val view = BannerAdView(activity, emptyMap(), errorCallback = object : ErrorCallback {
            override fun onError(errorCode: String, errorMessage: String, throwable: Throwable?) {
                codes += errorCode
            }
        })
        fun image(file: String) = ImageAd(1, "au", 1, "", "", "u", IMAGE_CRT, AdElement(url("/media/$file"), 250, 300, "image"))
        fun video(file: String) = VideoAd(1, "au", 1, "", "", "u", VIDEO_CRT, AdElement(url("/media/$file"), 250, 300, "video"))

        // Supported formats return true and report nothing.
        assertTrue(view.isSupportedImageFormat(image("a.png")) && view.isSupportedVideoFormat(video("v.mp4")))
        assertEquals(emptyList<String>(), codes)
        assertFalse(view.isSupportedImageFormat(image("a.txt")))
        // Each rejected file reports its own code, in call order: a plain unsupported image or
        // video format first, then HLS and DASH streams, which have codes of their own.
        assertFalse(view.isSupportedVideoFormat(video("v.avi")))
        assertFalse(view.isSupportedVideoFormat(video("v.m3u8")))
        assertFalse(view.isSupportedVideoFormat(video("v.mpd")))
        assertEquals(
            listOf("ERROR_UNSUPPORTED_IMAGE_FORMAT", "ERROR_UNSUPPORTED_VIDEO_FORMAT", "ERROR_HLS_SUPPORT_MISSING", "ERROR_DASH_SUPPORT_MISSING"),
            codes
        )
    }
}
