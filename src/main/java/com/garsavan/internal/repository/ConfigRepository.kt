/*
 * One shared slot, which can be swapped, for the current ad config.
 */
package com.garsavan.internal.repository

import com.garsavan.ads.internal.model.AdStrategy

/**
 * Holds the current [AdStrategy]. It is null until one is given and may be replaced at any time;
 * readers see the latest one on their next [getStrategy].
 */
internal class ConfigRepository {

    /**
     * Volatile, so a strategy set on one thread is seen by getStrategy on another.
     */
    @Volatile private var strategy: AdStrategy? = null

    fun getStrategy(): AdStrategy? = strategy

    fun setStrategy(strategy: AdStrategy) {
        this.strategy = strategy
    }
}
