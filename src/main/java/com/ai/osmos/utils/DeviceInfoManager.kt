/*
 * Builds a map of header names to device facts: manufacturer, model, OS release, API level and the
 * Settings.Secure ANDROID_ID.
 */
package com.ai.osmos.utils

import android.content.Context
import android.os.Build
import android.provider.Settings

object DeviceInfoManager {
    private fun getDeviceId(context: Context): String {
        return try {
            // Falls back to "Unknown" when the lookup returns null or throws, so the Device-ID
            // header always has a value.
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                ?: "Unknown"
        } catch (e: Exception) {
            "Unknown"
        }
    }

    fun getDeviceHeaders(context: Context): Map<String, String> {
        return mapOf(
            "Device-Manufacturer" to Build.MANUFACTURER,
            "Device-Model" to Build.MODEL,
            "OS-Version" to Build.VERSION.RELEASE,
            "SDK-Version" to Build.VERSION.SDK_INT.toString(),
            "Device-ID" to getDeviceId(context)
        )
    }
}
