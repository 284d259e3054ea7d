package com.garsavan.ads.internal.model

/**
 * The config of one ad format: its ad units and the cooldown of its cooldown group.
 */
internal data class AdTypeConfig(
    val adUnits: List<AdUnit>,
    val cooldownSeconds: Int
)
