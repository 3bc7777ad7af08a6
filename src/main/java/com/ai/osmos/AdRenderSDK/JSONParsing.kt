/*
 * parseAdData takes the raw body string from the response map's data entry, parses it with
 * org.json and maps each ad unit key to its list of parsed ads. parseAd reads the fields every ad
 * shares and then picks the class. A carousel crt always gives a CarouselAd with its cards.
 * Otherwise the elements object is parsed: a unit with more than one ad gives MultiAds whatever
 * their crt, a single ad with the video crt a VideoAd, and anything else an ImageAd. Nothing is
 * caught here, so a missing required field or a wrong type throws to the caller.
 */
package com.ai.osmos.AdRenderSDK

import com.ai.osmos.utils.Constants
import org.json.JSONObject

/**
 * Turns the ad server's answer, as WebService returns it, into ad objects per ad unit.
 */
internal object JSONParsing {

    /**
     * The body is {"ads": {"<ad unit>": [ad, …]}}; the crt picks the class, and a unit that answers
     * with several image or video ads gives a MultiAd for each.
     */
    fun parseAdData(adData: Map<String, Any?>, cli_ubid: String): Map<String, List<BaseAd>> {
        // Throws if the response entry is missing or is not a map, and the next line throws if
        // data is not a string.
        val response = adData[Constants.JSON_KEY_RESPONSE] as Map<*, *>
        val ads = JSONObject(response[Constants.JSON_KEY_DATA] as String).getJSONObject("ads")
        // An ad unit with an empty array maps to an empty list rather than being dropped.
        return ads.keys().asSequence().associateWith { adUnit ->
            val list = ads.getJSONArray(adUnit)
            (0 until list.length()).map { parseAd(list.getJSONObject(it), cli_ubid, list.length() > 1) }
        }
    }

    private fun parseAd(ad: JSONObject, cliUbid: String, isMultiAd: Boolean): BaseAd {
        val clientId = ad.getLong("client_id")
        val au = ad.getString("au")
        val rank = ad.getInt("rank")
        val clickUrl = ad.getString("click_tracking_url")
        val impressionUrl = ad.getString("impression_tracking_url")
        val uclid = ad.getString("uclid")
        val crt = ad.getString("crt")
        val elements = ad.getJSONObject("elements")
        // Checked before isMultiAd, so a carousel stays a CarouselAd even when its unit returns
        // several ads.
        if (crt == Constants.CRT_CAROUSEL) {
            val cards = elements.getJSONArray("carousel_cards")
            // Each card needs media with value, height, width and type, plus destination_url; one
            // missing field throws for the whole response.
            val carouselCards = (0 until cards.length()).map {
                val card = cards.getJSONObject(it)
                val media = card.getJSONObject("media")
                CarouselAdElement(
                    MediaElement(media.getString("value"), media.getInt("height"), media.getInt("width"), media.getString("type")),
                    card.getString("destination_url")
                )
            }
            return CarouselAd(clientId, au, rank, clickUrl, impressionUrl, uclid, crt,
                CarouselAdElementsWrapper(carouselCards), cli_ubid = cliUbid)
        }
        val element = parseElement(elements)
        return when {
            // With two image ads in one unit, both become MultiAds; with one video-crt ad, it
            // becomes a VideoAd.
            isMultiAd -> MultiAd(clientId, au, rank, clickUrl, impressionUrl, uclid, crt, element, cli_ubid = cliUbid)
            crt == Constants.CRT_BANNER_VIDEO ->
                VideoAd(clientId, au, rank, clickUrl, impressionUrl, uclid, crt, element, cli_ubid = cliUbid)
            else -> ImageAd(clientId, au, rank, clickUrl, impressionUrl, uclid, crt, element, cli_ubid = cliUbid)
        }
    }

    /**
     * A missing or null timing field stays null, so the view falls back to the config's value.
     */
    private fun parseElement(element: JSONObject): AdElement {
        // A missing or non-array landing_product_list gives null here and an empty list below.
        val products = element.optJSONArray("landing_product_list")
        return AdElement(
            value = element.getString("value"),
            height = element.getInt("height"),
            width = element.getInt("width"),
            type = element.getString("type"),
            destination_url = if (element.isNull("destination_url")) null else element.getString("destination_url"),
            landing_product_list = (0 until (products?.length() ?: 0)).map {
                // The !! is reached only when products is non-null, because the range is otherwise
                // empty; a missing sku_id becomes an empty string.
                LandingProductList(products!!.getJSONObject(it).optString("sku_id"))
            },
            video_progress_sec = if (element.isNull("video_progress_sec")) null else element.getInt("video_progress_sec"),
            close_button_sec = if (element.isNull("close_button_sec")) null else element.getInt("close_button_sec")
        )
    }
}
