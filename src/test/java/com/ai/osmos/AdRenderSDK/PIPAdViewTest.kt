/*
 * Robolectric tests of PIPAdView, which adds an InAppPIPView with a video player to the activity's
 * decor view. They cover playback of the ad URL, muting, fullscreen and back, closing, replacing
 * the window on a second load, following the activity lifecycle, and the empty view for bad data.
 * Each test builds its own activity. @Before re-initialises the SDK with PIP sizes and serves a
 * video for unit p. Buttons are found by icon resource, so a changed icon is checked by looking up
 * the new one.
 */
package com.ai.osmos.AdRenderSDK

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.core.app.ComponentActivity
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.ai.osmos.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PIPAdViewTest : AdViewTestBase() {

    @Before
    fun serveVideo() {
        // The PIP window size goes in the display_ads config, set before any ad is fetched.
        initSdk(mapOf("pip_ad_width" to 160, "pip_ad_height" to 90))
        serve("p", ad("u-pip", VIDEO_CRT, element("/media/v.mp4", "video")))
    }

    private fun decor(activity: Activity) = activity.window.decorView as ViewGroup

    /** The PIP window in the decor view and its player, once the video is set. */
    private fun showPip(activity: Activity): Pair<InAppPIPView, ExoPlayer> {
        // The view itself is never attached; the PIP window appears in the decor view on its own.
        PIPAdView(activity, banner("p"))
        val pip = await("PIP view") { decor(activity).all<InAppPIPView>().singleOrNull() }
        val player = await("player") { pip.all<PlayerView>().single().player }
        assertEquals(url("/media/v.mp4"), player.currentMediaItem!!.localConfiguration!!.uri.toString())
        return pip to player as ExoPlayer
    }

    /** One of the view's own buttons, by icon. */
    private fun ViewGroup.button(icon: Int) =
        (0 until childCount).map(::getChildAt).filterIsInstance<ImageButton>().single { it.iconRes() == icon }

    @Test
    fun pipPlaysAdMutesGoesFullscreenAndBackAndCloses() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val (pip, player) = showPip(activity)
        val playerView = pip.all<PlayerView>().single()

        // The video starts muted, at volume 0.
        assertEquals(0f, player.volume)
        // The mute icon unmutes to volume 1.
        pip.button(R.drawable.mute).performClick()
        assertEquals(1f, player.volume)
        // single throws unless exactly one button now has the unmute icon.
        pip.button(R.drawable.unmute) // the icon follows
        // Unmuting sends a funnel_video_action event with action_type unmute.
        awaitRequest("/events", "event_name" to "funnel_video_action", "action_type" to "unmute", "uclid" to "u-pip")

        // Fullscreen moves the PlayerView into a new container on the decor view and hides the PIP
        // window.
        pip.button(R.drawable.fullscreen).performClick()
        val fullscreen = playerView.parent as ViewGroup
        assertSame(decor(activity), fullscreen.parent)
        assertEquals(View.GONE, pip.visibility)
        // The mute state carries over: the fullscreen button shows unmute because the PIP was
        // unmuted, and tapping it mutes again.
        fullscreen.button(R.drawable.unmute).performClick() // muted again in fullscreen
        assertEquals(0f, player.volume)
        fullscreen.button(R.drawable.exit_fullscreen).performClick()
        // Exiting fullscreen puts the same PlayerView back into the PIP window.
        assertSame(pip, playerView.parent)
        assertEquals(View.VISIBLE, pip.visibility)
        // The PIP icon follows the state set in fullscreen, so one tap brings the volume back to
        // 1.
        pip.button(R.drawable.mute).performClick() // one tap unmutes what fullscreen muted
        assertEquals(1f, player.volume)

        // The close button uses the platform cancel icon; closing removes the window and releases
        // the player.
        pip.button(android.R.drawable.ic_menu_close_clear_cancel).performClick()
        assertNull(pip.parent)
        assertTrue(player.isReleased)
    }

    @Test
    fun loadingAgainReplacesThePipWindow() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val data = banner("p")
        val view = PIPAdView(activity, data)
        val first = await("PIP view") { decor(activity).all<InAppPIPView>().singleOrNull() }
        // A second load into the same view with the same data.
        view.loadAd(data, activity)
        val second = await("second PIP view") { decor(activity).all<InAppPIPView>().singleOrNull { it !== first } }
        // Only the new window is left in the decor view.
        assertEquals(listOf(second), decor(activity).all<InAppPIPView>())
    }

    @Test
    fun pipPlayerFollowsLifecycleOwnerActivity() {
        // A ComponentActivity is a LifecycleOwner, so the player's lifecycle observer can follow
        // it; the other tests use a plain Activity.
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val (_, player) = showPip(controller.get())
        assertTrue(player.playWhenReady)
        // On pause the observer records that the player was playing and pauses it.
        controller.pause()
        assertFalse(player.playWhenReady)
        // Resume starts playback again only because it was playing at pause.
        controller.resume()
        assertTrue(player.playWhenReady)
        // Destroying the activity releases the player.
        controller.pause().stop().destroy()
        assertTrue(player.isReleased)
    }

    @Test
    fun emptyOrUnsupportedDataShowsOnlyEmptyView() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        serve("i", ad("u-i", IMAGE_CRT, element("/media/a.png", "image")))
        for (data in listOf(emptyMap(), banner("i"))) {
            val view = PIPAdView(activity, data)
            // The view is never attached, yet it still falls back to the empty view.
            awaitEmptyView(view)
        }
        // No PIP window was added for either input.
        assertEquals(emptyList<InAppPIPView>(), decor(activity).all<InAppPIPView>())
    }
}
