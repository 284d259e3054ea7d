/*
 * Contract between the SDK's ad entry and a per-format loader. A caller starts loading for a
 * format, polls or awaits the ready ad, and reports each show so that loading resumes. It can then
 * stop one format or all of them. Every method takes the format, so each format's loading is
 * handled apart from the others.
 */
package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal

/**
 * Keeps fullscreen ads loaded per ad format and hands them out.
 */
internal interface LoadingStrategy {

    /**
     * Starts loading ads of [adFormatType]. [publisherAdUnitId] is loaded when the config has no
     * ad units, and [trackAdSequentialCall] is told of each load attempt.
     */
    fun startLoading(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String,
        trackAdSequentialCall: (
            ad: GarsavanAdInternal,
            adFormatType: GarsavanAdFormatType,
            isManual: Boolean,
            statsManagedExternally: String
        ) -> Unit
    )

    fun hasLoadedAd(adFormatType: GarsavanAdFormatType): Boolean

    /**
     * The best ad ready to show, or null when none is.
     */
    fun getLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd?

    /**
     * Suspends until an ad is ready to show and returns it.
     */
    suspend fun awaitLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd

    /**
     * Called after an ad of [adFormatType] was shown, so that loading goes on.
     */
    fun onAdShown(adFormatType: GarsavanAdFormatType)

    fun stopLoading(adFormatType: GarsavanAdFormatType)

    /**
     * Ends the loading of every format started so far.
     */
    fun stopAll()
}
