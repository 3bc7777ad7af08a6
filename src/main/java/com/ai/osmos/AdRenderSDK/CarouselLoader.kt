/*
 * Both render methods turn each item into a card ad: a VideoAd when the element's type parses as
 * video, otherwise an ImageAd. Each card's media view is wrapped in a clickable FrameLayout, and
 * the finished views go to a horizontal RecyclerView that shows them as they are. Image cards load
 * through ImageLoader without a click listener of their own, so taps land on the frame, which
 * tracks the click and then calls the host. Both loaders share the caller's coroutine scope and
 * AdTracker. releaseAllPlayers frees the video cards' players through the VideoLoader.
 */
package com.ai.osmos.AdRenderSDK

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.utils.ErrorCallback
import com.ai.osmos.utils.ViewUtils
import kotlinx.coroutines.CoroutineScope

/**
 * Renders a carousel ad's cards, or a list of MultiAds, as a horizontal list of image and video
 * cards. A card tap is tracked as an ad click and reported to the host's listener.
 */
class CarouselLoader(
    private val coroutineScope: CoroutineScope,
    private val adTracker: AdTracker
) {
    private val imageLoader = ImageLoader(coroutineScope, adTracker)
    private val videoLoader = VideoLoader(coroutineScope, adTracker)

    /**
     * The setter forwards to the VideoLoader only; ImageLoader logs its failures instead of
     * reporting them.
     */
    internal var errorCallback: ErrorCallback? = null
        set(value) {
            field = value
            videoLoader.setErrorCallback(value)
        }

    fun setErrorCallback(callback: ErrorCallback?) {
        errorCallback = callback
    }

    fun clearErrorCallback() {
        errorCallback = null
    }

    fun releaseAllPlayers() {
        videoLoader.safeReleaseAllPlayers()
    }

    /**
     * Sizes are dp; without them each card takes its media's size.
     */
    fun renderCarouselView(
        context: Context,
        width: Int?,
        height: Int?,
        cliUbid: String,
        carouselCards: List<CarouselAdElement>,
        carouselAd: CarouselAd,
        onItemClicked: ((Map<String, Any?>, String) -> Unit)?
    ): View {
        // Each card becomes a standalone ad that copies the carousel ad's ids and tracking URLs,
        // with the card's media and destination_url as its element.
        val cards = carouselCards.map { card ->
            val media = card.media
            val element = AdElement(media.value, media.height, media.width, media.type, card.destination_url)
            val ad = with(carouselAd) {
                cardAd(client_id, au, rank, click_tracking_url, impression_tracking_url, uclid, crt, element, cliUbid)
            }
            // Width and height fall back separately: with width 200, height null and media
            // 300x250, the card is 200x250 dp.
            createCard(context, ad, carouselAd.uclid, cliUbid, width ?: media.width, height ?: media.height) {
                onItemClicked?.invoke(carouselAd.toMap(), card.destination_url)
            }
        }
        return buildList(context, cards)
    }

    fun renderMultiAdCarouselView(
        context: Context,
        width: Int?,
        height: Int?,
        multiAds: List<MultiAd>,
        adClickedListener: ((Map<String, Any?>) -> Unit)?
    ): View {
        val cards = multiAds.map { multiAd ->
            val cliUbid = multiAd.cli_ubid ?: ""
            val ad = with(multiAd) {
                cardAd(client_id, au, rank, click_tracking_url, impression_tracking_url, uclid, crt, elements, cliUbid)
            }
            // Unlike carousel cards, each multi-ad keeps its own uclid, so the click is tracked
            // against the ad that was tapped.
            createCard(context, ad, multiAd.uclid, cliUbid, width ?: multiAd.elements.width, height ?: multiAd.elements.height) {
                adClickedListener?.invoke(multiAd.toMap())
            }
        }
        return buildList(context, cards)
    }

    /**
     * A card shows its element as a VideoAd or an ImageAd of the ad it belongs to.
     */
    private fun cardAd(
        clientId: Long,
        au: String,
        rank: Int,
        clickUrl: String,
        impressionUrl: String,
        uclid: String,
        crt: String,
        element: AdElement,
        cliUbid: String
    ): BaseAd = if (AdType.fromString(element.type) == AdType.VIDEO) {
        // Only an element whose type AdType.fromString maps to VIDEO gets a VideoAd; every other
        // type string falls through to ImageAd.
        VideoAd(clientId, au, rank, clickUrl, impressionUrl, uclid, crt, element, cli_ubid = cliUbid)
    } else {
        ImageAd(clientId, au, rank, clickUrl, impressionUrl, uclid, crt, element, cli_ubid = cliUbid)
    }

    private fun createCard(
        context: Context,
        ad: BaseAd,
        uclid: String,
        cliUbid: String,
        width: Int,
        height: Int,
        onClick: () -> Unit
    ): View {
        // The width and height passed here are dp, the same values used for the frame below.
        val content = if (ad is VideoAd) {
            videoLoader.createCarouselVideoView(context, ad, width, height, cliUbid)
        } else {
            imageLoader.createImageView(context, width, height, false).also {
                // Passing true means loadImage sets no click listener, so the empty lambda is
                // never invoked and the frame handles taps.
                imageLoader.loadImage(ad as ImageAd, it, cliUbid, true) {}
            }
        }
        return FrameLayout(context).apply {
            // The frame gets the same dp size as its content, converted to px, plus an 8 dp gap
            // before the next card.
            layoutParams = RecyclerView.LayoutParams(ViewUtils.dpToPx(context, width), ViewUtils.dpToPx(context, height)).apply {
                marginEnd = ViewUtils.dpToPx(context, 8)
            }
            addView(content)
            setOnClickListener {
                // The click is tracked before the host's callback runs, so tracking happens even
                // if the callback throws.
                adTracker.trackAdClick(uclid, cliUbid)
                onClick()
            }
        }
    }

    /**
     * Each position has its own view type, so a card's view (and its player) is made once and kept.
     */
    private fun buildList(context: Context, cards: List<View>): RecyclerView {
        return RecyclerView(context).apply {
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            // Caching as many views as there are cards keeps scrolled-off cards from being
            // recycled.
            setItemViewCacheSize(cards.size)
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount() = cards.size
                // Because the view type equals the position, onCreateViewHolder receives the
                // position as viewType and wraps that prebuilt card, so there is nothing left to
                // bind.
                override fun getItemViewType(position: Int) = position
                override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(cards[viewType]) {}
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            }
        }
    }
}
