package com.garsavan.ads.internal.model

import com.garsavan.ads.GarsavanAdFormatType

/**
 * The ad config the SDK received, identified by [requestId], with one config per ad format.
 */
internal data class AdStrategy(
    val requestId: String,
    private val adTypeConfigs: Map<GarsavanAdFormatType, AdTypeConfig>
) {
    /**
     * The config of [adFormatType], or null when the strategy has none for it.
     */
    fun configFor(adFormatType: GarsavanAdFormatType): AdTypeConfig? = adTypeConfigs[adFormatType]
}
