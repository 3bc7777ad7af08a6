package com.ai.osmos.AdRenderSDK

/**
 * A position on screen in pixels.
 */
data class Coordinates(val x: Int, val y: Int)
