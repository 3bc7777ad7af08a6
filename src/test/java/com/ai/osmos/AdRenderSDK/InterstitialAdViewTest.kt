/*
 * Robolectric tests of InterstitialAdView, which shows its ad in a Dialog. They cover image and
 * video popups, click reporting, the delay before the close button appears and how that delay is
 * chosen, and the empty view for bad data. showPopup attaches the view and polls ShadowDialog for
 * the latest showing dialog. The close-button delay is measured by advancing the main looper's
 * clock in 100 ms steps, so it is simulated time, not wall time.
 */
package com.ai.osmos.AdRenderSDK

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import androidx.media3.ui.PlayerView
import com.ai.osmos.OsmosSDK
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InterstitialAdViewTest : AdViewTestBase() {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun showPopup(view: InterstitialAdView): Dialog {
        activity.setContentView(view)
        // Polls for the most recent dialog until it is showing.
        return await("popup") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }
    }

    /** An image popup's only button. */
    private val Dialog.closeButton get() = window!!.decorView.all<ImageButton>().single()

    /** Advances the clock in 100 ms steps until the popup's close button shows; returns the time taken. */
    private fun closeButtonDelayMs(dialog: Dialog): Long {
        var ms = 0L
        // The 10 s cap ends the loop if the button never shows, in which case the result is 10000.
        while (dialog.closeButton.visibility != View.VISIBLE && ms < 10_000) {
            // idleFor moves the paused looper's clock forward and runs the tasks due in that span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            ms += 100
        }
        return ms
    }

    @Test
    fun imagePopupShowsPictureAndClosesAfterCloseButtonSec() {
        // close_button_sec 2 is set on the ad itself, so a 2000 ms delay is expected.
        serve("i", ad("u-int", IMAGE_CRT, element("/media/a.png", "image", closeSec = 2)))
        val data = banner("i")
        val view = InterstitialAdView(activity, data)
        val clicks = mutableListOf<Map<String, Any?>>()
        view.adClickedListener = { clicks += it }
        val dialog = showPopup(view)

        // Skips the close button, which is also an ImageView, and waits for the picture.
        val image = await("picture") { dialog.window!!.decorView.all<ImageView>().firstOrNull { it !is ImageButton && it.drawable != null } }
        image.performClick()
        assertEquals(listOf((data["ad"] as ImageAd).toMap()), clicks)
        awaitRequest("/aclick", "uclid" to "u-int")

        // The delay is measured in 100 ms steps, so 2000 means the button first shows in the step
        // that ends at 2 s.
        assertEquals(2000, closeButtonDelayMs(dialog))
        dialog.closeButton.performClick()
        // Tapping the close button dismisses the dialog.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun videoPopupPlaysAdUrlAndReportsTaps() {
        serve("v", ad("u-iv", VIDEO_CRT, element("/media/v.mp4", "video")))
        val data = banner("v")
        val view = InterstitialAdView(activity, data)
        val clicks = mutableListOf<Map<String, Any?>>()
        view.adClickedListener = { clicks += it }
        val dialog = showPopup(view)

        val playerView = dialog.window!!.decorView.all<PlayerView>().single()
        val player = await("player") { playerView.player }
        assertEquals(url("/media/v.mp4"), player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // A tap on the player view counts as an ad click.
        playerView.performClick()
        assertEquals(listOf((data["ad"] as VideoAd).toMap()), clicks)
        awaitRequest("/aclick", "uclid" to "u-iv")
    }

    @Test
    fun closeDelayFallsBackFromAdToConfigToFiveSeconds() {
        serve("n", ad("u-n", IMAGE_CRT, element("/media/a.png", "image")))
        // The served element has no close_button_sec, so the delay must come from somewhere else.
        assertNull((banner("n")["ad"] as ImageAd).elements.close_button_sec)
        // The config sets 4 s, which applies when the ad has none, so 4000 ms is expected.
        initSdk(mapOf("close_button_sec" to 4))
        assertEquals(4000, closeButtonDelayMs(showPopup(InterstitialAdView(activity, banner("n")))))
        // This ad is fetched under the 4 s config but shown after re-initialising, and 5000 ms is
        // expected, so the delay follows the config in force when the popup shows.
        val data = banner("n")
        // without a display_ads section; inside one, ConfigManager reads a missing close_button_sec as 0
        OsmosSDK.initialize(activity, mapOf("client_id" to "10088", "register_event" to mapOf("domain_uri" to url("/"))))
        // With no display_ads section at all, the 5 s default applies.
        assertEquals(5000, closeButtonDelayMs(showPopup(InterstitialAdView(activity, data))))
    }

    @Test
    fun emptyOrUnsupportedDataShowsEmptyViewAndNoPopup() {
        serve("x", ad("u-x", "osmos_sdk/html/v1/", element("/media/a.png", "image")))
        for (data in listOf(emptyMap(), banner("x"))) {
            val view = InterstitialAdView(activity, data)
            activity.setContentView(view)
            awaitEmptyView(view)
        }
        // Neither bad input opened a dialog.
        assertNull(ShadowDialog.getLatestDialog())
    }
}
