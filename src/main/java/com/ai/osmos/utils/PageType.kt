package com.ai.osmos.utils

/**
 * Page type constants as enum class
 */
enum class PageType{
    /**
     * The builders take page type as a String, so these values aren't enforced there.
     */
    SEARCH,
    HOME,
    PURCHASE,
    PRODUCT,
    CATEGORY
}
