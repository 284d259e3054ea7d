package com.garsavan.ads.internal.model

/**
 * One ad unit of a format's config.
 *
 * [overrideBidFloor], when set, replaces [bidFloor] for the load. [isFallback] marks a candidate
 * for the fallback loop, and [inCooldownGroup] a unit that shares the format's cooldown.
 */
internal data class AdUnit(
    val adUnitId: String,
    val bidFloor: Double = 0.0,
    val overrideBidFloor: Double? = null,
    val isFallback: Boolean = false,
    val inCooldownGroup: Boolean = false
)
