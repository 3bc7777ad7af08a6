/*
 * Robolectric tests of CarouselAdView and MultiAdCarouselView. They cover single-ad carousels
 * whose cards each hold an image or a video, and multi-ad carousels with one ad per item. They
 * also check tap reporting with click tracking, per-card mute buttons, player release on detach,
 * and the empty view for data of the wrong shape. Cards are the children of the one RecyclerView
 * in the view, so tests wait with cards() until the expected number is laid out before touching
 * them. All ad data comes from the mock server through AdRenderer fetches.
 */
package com.ai.osmos.AdRenderSDK

import android.app.Activity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class CarouselAdViewTest : AdViewTestBase() {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * One carousel card: a media element plus the destination URL that a tap on that card should
     * report.
     */
    private fun card(path: String, type: String, destination: String) =
        """{"media": ${element(path, type)}, "destination_url": "$destination"}"""

    private fun multiAds(unit: String) =
        runBlocking { AdRenderer().fetchMultiAdCarouselWithAu("ubid-1", "home", unit, 2) }!!

    /** The list once it has laid out [count] cards. */
    private fun cards(view: BaseAdView, count: Int) =
        await("$count cards") { view.all<RecyclerView>().singleOrNull()?.takeIf { it.childCount == count } }

    /**
     * Polls until the card's single PlayerView has a player attached, and returns that player.
     */
    private fun playerOf(card: android.view.View) = await("player") { card.all<PlayerView>().single().player }

    @Test
    fun carouselShowsEachCardAndReportsCardTaps() {
        serve("c", ad("u-car", CAROUSEL_CRT, """{"carousel_cards": [${card("/media/a.png", "image", "https://shop/1")},
            ${card("/media/b.png", "image", "https://shop/2")}, ${card("/media/v.mp4", "video", "https://shop/3")}]}"""))
        val data = runBlocking { AdRenderer().fetchCarouselAdWithAu("ubid-1", "home", "c") }!!
        val view = CarouselAdView(activity, data, width = 80, height = 60)
        val taps = mutableListOf<Pair<Map<String, Any?>, String>>()
        // The listener gets the whole carousel ad's map together with the tapped card's
        // destination.
        view.itemClickedListener = { ad, destination -> taps += ad to destination }
        activity.setContentView(view)

        // Once three children exist, every card is laid out, so getChildAt(i) is card i.
        val list = cards(view, 3)
        assertEquals(3, list.adapter!!.itemCount)
        for (i in 0..1) await("picture $i") { list.getChildAt(i).all<ImageView>().single().drawable }
        // The third card is the video, and its player plays that card's own URL.
        assertEquals(url("/media/v.mp4"), playerOf(list.getChildAt(2)).currentMediaItem!!.localConfiguration!!.uri.toString())

        list.getChildAt(1).performClick()
        assertEquals(listOf((data["ad"] as CarouselAd).toMap() to "https://shop/2"), taps)
        awaitRequest("/aclick", "uclid" to "u-car")
    }

    @Test
    fun eachVideoCardsMuteButtonTogglesItsOwnIcon() {
        serve("cv", ad("u-cv", CAROUSEL_CRT, """{"carousel_cards": [${card("/media/v1.mp4", "video", "https://shop/1")},
            ${card("/media/v2.mp4", "video", "https://shop/2")}]}"""))
        val data = runBlocking { AdRenderer().fetchCarouselAdWithAu("ubid-1", "home", "cv") }!!
        val view = CarouselAdView(activity, data, width = 80, height = 60)
        activity.setContentView(view)

        val list = cards(view, 2)
        // Each video card has its own mute button, a sibling of its PlayerView.
        val (first, second) = (0..1).map { i ->
            val box = list.getChildAt(i).all<PlayerView>().single().parent as ViewGroup
            (0 until box.childCount).map(box::getChildAt).filterIsInstance<ImageButton>().single()
        }
        // Toggling the first card's button changes only its icon; the second card still shows
        // mute.
        first.performClick()
        assertEquals(R.drawable.unmute, first.iconRes())
        assertEquals(R.drawable.mute, second.iconRes())
    }

    @Test
    fun multiAdCarouselShowsEachAdReportsTapsAndReleasesPlayersOnDetach() {
        // One image ad and one video ad in the same unit, served in that order, so item 1 is the
        // video.
        serve("m", ad("u-m1", IMAGE_CRT, element("/media/a.png", "image")), ad("u-m2", VIDEO_CRT, element("/media/v.mp4", "video")))
        val data = multiAds("m")
        val ads = data["ad"] as List<*>
        val view = MultiAdCarouselView(activity, data, width = 80, height = 60)
        val clicks = mutableListOf<Map<String, Any?>>()
        view.adClickedListener = { clicks += it }
        activity.setContentView(view)

        val list = cards(view, 2)
        assertEquals(2, list.adapter!!.itemCount)
        await("picture") { list.getChildAt(0).all<ImageView>().single().drawable }
        val player = playerOf(list.getChildAt(1))
        assertEquals(url("/media/v.mp4"), player.currentMediaItem!!.localConfiguration!!.uri.toString())

        list.getChildAt(1).performClick()
        // The listener gets the tapped item's own ad map, not the whole list.
        assertEquals(listOf((ads[1] as MultiAd).toMap()), clicks)
        awaitRequest("/aclick", "uclid" to "u-m2")

        // Taken before detaching; removing the carousel from its parent must detach the player
        // from this view and release it.
        val playerView = list.getChildAt(1).all<PlayerView>().single()
        (view.parent as ViewGroup).removeView(view)
        assertNull(playerView.player)
        assertTrue((player as ExoPlayer).isReleased)
    }

    @Test
    fun wrongDataShowsOnlyEmptyView() {
        serve("b", ad("u-b", IMAGE_CRT, element("/media/a.png", "image")))
        val banner = runBlocking { AdRenderer().fetchCarouselAdWithAu("ubid-1", "home", "b") }!!
        // Every view gets data of the wrong shape: an empty map, an image ad given to the
        // single-ad carousel, a list holding a non-multi ad, and a map whose ad is not a list.
        val views = listOf(
            CarouselAdView(activity, emptyMap()),
            CarouselAdView(activity, banner),
            MultiAdCarouselView(activity, emptyMap()),
            MultiAdCarouselView(activity, mapOf("ad" to listOf(banner["ad"]!!))),
            MultiAdCarouselView(activity, banner)
        )
        // All five share one root, so they are attached together and checked in one pass.
        val root = FrameLayout(activity).apply { views.forEach(::addView) }
        activity.setContentView(root)
        views.forEach(::awaitEmptyView)
    }
}
