/*
 * Keeps one FullscreenAd per ad unit id and runs single load attempts on those instances.
 * createOrGetAdInstance maps a config's ad units to cached instances. startLoadingAd reports the
 * attempt through the caller's callback before loading, so the callback also sees attempts that
 * then fail to fill. Instances are cached by id, so a later config that reuses an id gets the same
 * object with its ready state and floors intact.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.network.AdNetwork
import java.util.concurrent.ConcurrentHashMap

/**
 * Creates the [FullscreenAd] of each ad unit once and loads it through [adNetwork].
 */
internal class AdInstanceManager(private val adNetwork: AdNetwork) {

    /**
     * Keyed by ad unit id; this class never removes an entry.
     */
    private val instances = ConcurrentHashMap<String, FullscreenAd>()

    /**
     * One instance per ad unit in [adUnits]; an ad unit id seen before gets its existing
     * instance back, ready or not.
     */
    fun createOrGetAdInstance(
        adUnits: List<AdUnit>,
        adFormatType: GarsavanAdFormatType,
        requestedAdFormatType: GarsavanAdFormatType,
        context: String
    ): List<FullscreenAd>? = adUnits.map { adUnit ->
        instances.getOrPut(adUnit.adUnitId) { FullscreenAd(adUnit.adUnitId, adNetwork) }
    }

    /**
     * Tracks the attempt through [trackAdSequentialCall], then loads [ad]. Returns it when it
     * filled, else null.
     */
    suspend fun startLoadingAd(
        requestedAdFormatType: GarsavanAdFormatType,
        adFormatType: GarsavanAdFormatType,
        ad: FullscreenAd,
        isManual: Boolean,
        garsavanRequestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit
    ): FullscreenAd? {
        trackAdSequentialCall(ad, adFormatType, isManual, garsavanRequestId)
        return ad.takeIf { it.load() }
    }
}
