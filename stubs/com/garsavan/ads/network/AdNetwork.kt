// Stand-in for the ad network, which is an outside ad service and not part of this code. It fills
// every load except those of the ad unit ids in unfilledAdUnitIds, and records the floor each ad
// unit was last asked to load at.
package com.garsavan.ads.network

import java.util.concurrent.ConcurrentHashMap

/**
 * Stand-in for the ad network: fills every load but those of [unfilledAdUnitIds].
 */
internal class AdNetwork {

    val unfilledAdUnitIds: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The floor of the last load of each ad unit id. */
    val requestedFloors = ConcurrentHashMap<String, Double>()

    /**
     * Loads an ad of [adUnitId] at [bidFloor]. Returns whether it filled.
     */
    suspend fun load(adUnitId: String, bidFloor: Double): Boolean {
        requestedFloors[adUnitId] = bidFloor
        return adUnitId !in unfilledAdUnitIds
    }
}
