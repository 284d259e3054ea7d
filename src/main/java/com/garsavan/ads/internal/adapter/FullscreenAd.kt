/*
 * Holds one ad unit's ready flag and bid floors. load() asks the AdNetwork for a fill at the
 * override floor when one is set, and show() clears readiness, so whoever owns the ad must load it
 * again.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.network.AdNetwork

/**
 * The fullscreen ad of one ad unit. It is ready once loaded and until shown.
 */
internal class FullscreenAd(
    val adUnitId: String,
    private val adNetwork: AdNetwork
) : GarsavanAdInternal {

    @Volatile var bidFloor: Double = 0.0
        private set
    @Volatile var overrideBidFloor: Double? = null
        private set
    @Volatile private var loaded = false

    /**
     * Both floors are set together; passing null as the override makes the next load use bidFloor.
     */
    fun updateBidFloor(bidFloor: Double, overrideBidFloor: Double?) {
        this.bidFloor = bidFloor
        this.overrideBidFloor = overrideBidFloor
    }

    fun isReady(): Boolean = loaded

    /**
     * Loads the ad at [overrideBidFloor] when set, else at [bidFloor]. Returns whether it filled.
     */
    suspend fun load(): Boolean {
        loaded = adNetwork.load(adUnitId, overrideBidFloor ?: bidFloor)
        return loaded
    }

    /**
     * Shows the ad. A shown ad is no longer ready and must be loaded again.
     */
    fun show() {
        loaded = false
    }
}
