/*
 * Records, per format, when a cooldown-group attempt happened, so a caller can skip further group
 * units until the format's cooldown has passed.
 */
package com.garsavan.ads.internal.service

import android.os.SystemClock
import com.garsavan.ads.GarsavanAdFormatType
import java.util.concurrent.ConcurrentHashMap

/**
 * Per ad format, the time of the last attempt on a cooldown-group ad unit.
 */
internal class CooldownTracker {

    private val lastAttemptMillis = ConcurrentHashMap<GarsavanAdFormatType, Long>()

    fun recordCooldownAttempt(adFormatType: GarsavanAdFormatType) {
        // elapsedRealtime is monotonic, so changes to the wall clock neither shorten nor extend a
        // cooldown.
        lastAttemptMillis[adFormatType] = SystemClock.elapsedRealtime()
    }

    /**
     * True while fewer than [cooldownSeconds] seconds have passed since the last recorded attempt.
     */
    fun isInCooldown(adFormatType: GarsavanAdFormatType, cooldownSeconds: Int): Boolean {
        val last = lastAttemptMillis[adFormatType] ?: return false
        // With cooldownSeconds 20 and an attempt 5000 ms ago, 5000 < 20000 gives true; with zero
        // seconds the result is always false.
        return SystemClock.elapsedRealtime() - last < cooldownSeconds * 1_000L
    }

    fun reset(adFormatType: GarsavanAdFormatType) {
        lastAttemptMillis.remove(adFormatType)
    }
}
