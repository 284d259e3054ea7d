/*
 * Hands out growing retry delays and can restart the sequence.
 */
package com.garsavan.ads.internal.service

/**
 * Exponential backoff: 1 s on the first call, doubling on each call up to 64 s.
 */
internal class BackoffManager {

    /**
     * The delay the next call returns.
     */
    private var nextMillis = INITIAL_MILLIS

    fun getNextBackoffMillis(): Long {
        val millis = nextMillis
        // Successive calls return 1000, 2000, 4000 and so on up to 64000, then 64000 on every
        // later call.
        nextMillis = (nextMillis * 2).coerceAtMost(MAX_MILLIS)
        return millis
    }

    /**
     * Starts over from 1 s.
     */
    fun reset() {
        nextMillis = INITIAL_MILLIS
    }

    companion object {
        private const val INITIAL_MILLIS = 1_000L
        private const val MAX_MILLIS = 64_000L
    }
}
