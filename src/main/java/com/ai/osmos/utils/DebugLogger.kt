package com.ai.osmos.utils

import android.util.Log

/**
 * SDK diagnostics, written only while the loaded config has debug: true.
 */
object DebugLogger {
    fun log(tag: String, message: String) {
        if (ConfigManager.isDebugEnabled()) Log.d(tag, message)
    }
}
