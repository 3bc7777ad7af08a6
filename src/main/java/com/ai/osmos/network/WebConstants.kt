/*
 * Builds a query URL by appending each map entry as an encoded key=value pair, repeating the key
 * for every element of a List value.
 */
package com.ai.osmos.network

import android.net.Uri

object WebConstants {

    fun buildUrl(baseUrl: String, params: Map<String, Any>): String =
        baseUrl + "?" + params.entries.joinToString("&") { (key, value) ->
            when (value) {
                is List<*> -> value.joinToString("&") {
                    "$key=${Uri.encode(it.toString())}"
                }

                else -> "$key=${Uri.encode(value.toString())}"
            }
        }

}
