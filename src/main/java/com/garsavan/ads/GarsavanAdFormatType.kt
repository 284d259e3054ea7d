/*
 * The two fullscreen formats; cooldowns and ad configs are keyed by them.
 */
package com.garsavan.ads

/**
 * The fullscreen ad formats.
 */
enum class GarsavanAdFormatType {
    INTERSTITIAL,
    REWARDED
}
