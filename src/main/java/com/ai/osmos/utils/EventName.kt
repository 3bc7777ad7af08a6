package com.ai.osmos.utils

/**
 * Event name constants as enum class
 */
enum class EventName {
    /**
     * Constant names are matched verbatim against event strings, so renaming one breaks the key
     * lookup.
     */
    viewproduct,
    funnel_add2cart,
    funnel_salecomplete,
    funnel_impression,
    funnel_video_progress,
    funnel_video_action
}
