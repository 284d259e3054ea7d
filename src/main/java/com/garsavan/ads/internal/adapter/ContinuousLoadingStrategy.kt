package com.garsavan.ads.internal.adapter

import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.internal.service.BackoffManager
import com.garsavan.ads.internal.service.CooldownTracker
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigRepository
import com.garsavan.internal.util.GarsavanLogger
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Continuous loading strategy using dual-loop architecture.
 *
 * Per GarsavanAdFormatType, runs two independent coroutine loops:
 * 1. **Fallback loop** — loads the designated fallback ad unit and holds it until shown
 * 2. **High CPM loop** — runs a waterfall across non-fallback ad units, loads the first
 *    success and holds it until shown
 *
 * When the user requests an ad via [getLoadedAd], the best available ad (high CPM preferred,
 * then fallback) is returned.
 */
internal class ContinuousLoadingStrategy(
    private val scope: CoroutineScope,
    private val adInstanceManager: AdInstanceManager,
    private val configRepository: ConfigRepository,
    private val connectivityMonitor: ConnectivityMonitor
) : LoadingStrategy {

    private val cooldownTracker = CooldownTracker()

    // Per-format state
    private val formatStates = ConcurrentHashMap<GarsavanAdFormatType, FormatState>()

    // Per-format signals: fired when any ad loads (fallback or high CPM)
    private val adLoadedSignals = ConcurrentHashMap<GarsavanAdFormatType, MutableSharedFlow<Unit>>()

    // Per-format publisher ad unit IDs
    private val publisherAdUnitIds = ConcurrentHashMap<GarsavanAdFormatType, String>()

    private class FormatState(
        val fallbackJob: Job,
        val highCpmJob: Job
    ) {
        @Volatile var loadedFallbackAd: FullscreenAd? = null
        @Volatile var loadedHighCpmAd: FullscreenAd? = null

        val fallbackShowContinuation = AtomicReference<CancellableContinuation<Unit>?>(null)
        val highCpmShowContinuation = AtomicReference<CancellableContinuation<Unit>?>(null)
    }

    override fun startLoading(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String,
        trackAdSequentialCall: (
            ad: GarsavanAdInternal,
            adFormatType: GarsavanAdFormatType,
            isManual: Boolean,
            statsManagedExternally: String
        ) -> Unit
    ) {
        // Locking here makes the containsKey check and the inserts atomic, so two concurrent calls
        // for one format cannot both launch a pair of loops. stopLoading takes this lock too, so it
        // never removes the signal or publisher id of a run started while it stops.
        synchronized(formatStates) {
            // Idempotent — if already running for this format, skip
            if (formatStates.containsKey(adFormatType)) {
                GarsavanLogger.info(TAG, "Loading already started for $adFormatType, skipping")
                return
            }

            GarsavanLogger.info(TAG, "Starting continuous loading for $adFormatType")

            publisherAdUnitIds[adFormatType] = publisherAdUnitId
            // replay = 1 lets an awaitLoadedAd that subscribes after an ad loaded still receive
            // that signal and check getLoadedAd again.
            val adLoaded = MutableSharedFlow<Unit>(replay = 1)
            adLoadedSignals[adFormatType] = adLoaded

            val onAdLoaded: () -> Unit = { adLoaded.tryEmit(Unit) }

            val fallbackJob = scope.launch {
                runFallbackLoop(adFormatType, publisherAdUnitId, trackAdSequentialCall, onAdLoaded)
            }
            val highCpmJob = scope.launch {
                runHighCpmLoop(adFormatType, publisherAdUnitId, trackAdSequentialCall, onAdLoaded)
            }

            // The loops read this entry only after a successful load. If it is missing then, they
            // return, which is also how a stopped format ends them.
            formatStates[adFormatType] = FormatState(fallbackJob, highCpmJob)
        }
    }

    override fun hasLoadedAd(adFormatType: GarsavanAdFormatType): Boolean {
        val state = formatStates[adFormatType] ?: return false
        return state.loadedHighCpmAd?.isReady() == true || state.loadedFallbackAd?.isReady() == true
    }

    override fun getLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd? {
        val state = formatStates[adFormatType] ?: return null
        // Prefer high CPM, fall back to fallback ad
        return state.loadedHighCpmAd?.takeIf { it.isReady() }
            ?: state.loadedFallbackAd?.takeIf { it.isReady() }
    }

    /**
     * Throws IllegalStateException when startLoading was never called for this format.
     */
    override suspend fun awaitLoadedAd(adFormatType: GarsavanAdFormatType): FullscreenAd {
        // Fast path: ad already available
        getLoadedAd(adFormatType)?.let { return it }

        val adLoaded = adLoadedSignals[adFormatType]
            ?: error("Loading not started for $adFormatType")

        // The signal carries no ad and a replayed one may be stale because the ad was already
        // shown. So each signal re-reads getLoadedAd, and filterNotNull waits for the next signal
        // when nothing is ready.
        return adLoaded
            .map { getLoadedAd(adFormatType) }
            .filterNotNull()
            .first()
    }

    override fun onAdShown(adFormatType: GarsavanAdFormatType) {
        formatStates[adFormatType]?.let { state ->
            GarsavanLogger.info(TAG, "Ad shown for $adFormatType, signaling both loops")
            // Resume both loops — one owns the shown ad, the other may be actively
            // awaiting its ad to be shown. Resuming both prevents any stuck loop.
            state.fallbackShowContinuation.getAndSet(null)?.resume(Unit)
            // getAndSet(null) hands each continuation to one caller only, so repeated or
            // concurrent onAdShown calls never resume the same continuation twice.
            state.highCpmShowContinuation.getAndSet(null)?.resume(Unit)
        }
    }

    override fun stopLoading(adFormatType: GarsavanAdFormatType) {
        synchronized(formatStates) {
            // Removing first makes a second stop a no-op. Loops that finish a load after this find
            // no state and return.
            val state = formatStates.remove(adFormatType) ?: return
            GarsavanLogger.info(TAG, "Stopping loading for $adFormatType")
            state.fallbackJob.cancel()
            state.highCpmJob.cancel()
            adLoadedSignals.remove(adFormatType)
            publisherAdUnitIds.remove(adFormatType)
        }
    }

    override fun stopAll() {
        GarsavanLogger.info(TAG, "Stopping all loading")
        // Keys are copied first because stopLoading removes entries while this iterates.
        formatStates.keys.toList().forEach { stopLoading(it) }
    }

    // ---- Fallback Loop ----

    private suspend fun runFallbackLoop(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit,
        onAdLoaded: () -> Unit,
    ) {
        // Each loop owns its backoff, so failures in one loop never lengthen the other's delays.
        val backoff = BackoffManager()

        while (scope.isActive) {
            try {
                // 1. Wait for connectivity
                connectivityMonitor.awaitConnected()

                // 2. Get strategy
                val strategy = configRepository.getStrategy()
                val adTypeConfig = strategy?.configFor(adFormatType)
                val adUnits = adTypeConfig?.adUnits ?: emptyList()
                // Without a strategy the request id is an empty string and adUnits is empty.
                val garsavanRequestId = strategy?.requestId ?: ""

                // 3. Find fallback ad unit
                var fallbackAdUnit = electFallback(adUnits, publisherAdUnitId)

                // Fallback loading never uses overrideBidFloor
                if (fallbackAdUnit.overrideBidFloor != null) {
                    GarsavanLogger.info(TAG, "Skipping overrideBidFloor for fallback ${fallbackAdUnit.adUnitId} \u2014 not allowed for fallback loading")
                    // Only the local copy loses overrideBidFloor. The elected unit in the config
                    // list keeps it.
                    fallbackAdUnit = fallbackAdUnit.copy(overrideBidFloor = null)
                }

                // 4. Load the fallback ad
                val loadedAd = loadAdUnit(fallbackAdUnit, adFormatType, garsavanRequestId, trackAdSequentialCall)

                if (loadedAd == null) {
                    // Load failed — backoff and retry
                    val delayMs = backoff.getNextBackoffMillis()
                    GarsavanLogger.info(TAG, "Fallback load failed for $adFormatType, backing off ${delayMs}ms")
                    if (delayMs > 0) delay(delayMs)
                    continue
                }

                // 5. Hold the ad and wait for onAdShown
                val state = formatStates[adFormatType] ?: return // Stopped
                // The ad is published before onAdLoaded so a woken awaitLoadedAd finds it.
                state.loadedFallbackAd = loadedAd
                backoff.reset()

                GarsavanLogger.info(TAG, "Fallback ad loaded for $adFormatType, waiting for show")
                // onAdLoaded fires once the continuation is stored, so an onAdShown that follows
                // the signal always finds it.
                awaitAdShown { cont -> state.fallbackShowContinuation.set(cont); if (cont != null) onAdLoaded() }
                // Cleared once shown so hasLoadedAd and getLoadedAd stop offering the shown ad.
                state.loadedFallbackAd = null

                GarsavanLogger.info(TAG, "Fallback ad shown for $adFormatType, restarting cycle")
                // Loop continues immediately — no delay

            } catch (e: CancellationException) {
                // Coroutine cancellation uses this exception type, so rethrowing lets stopLoading
                // end the loop instead of the generic handler backing off and retrying.
                throw e
            } catch (e: Exception) {
                GarsavanLogger.error(TAG, "Unexpected error in fallback loop for $adFormatType: ${e.message}", e)
                delay(backoff.getNextBackoffMillis())
            }
        }
    }

    // ---- High CPM Loop ----

    private suspend fun runHighCpmLoop(
        adFormatType: GarsavanAdFormatType,
        publisherAdUnitId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit,
        onAdLoaded: () -> Unit,
    ) {
        val backoff = BackoffManager()
        // Set after a pass with no waterfall units, so the backoff grown while waiting is dropped
        // once units return. Otherwise the first waterfall failure would inherit it.
        var backedOff = false

        while (scope.isActive) {
            try {
                // 1. Wait for connectivity
                connectivityMonitor.awaitConnected()

                // 2. Get strategy
                val strategy = configRepository.getStrategy()
                val adTypeConfig = strategy?.configFor(adFormatType)
                val adUnits = adTypeConfig?.adUnits ?: emptyList()
                val garsavanRequestId = strategy?.requestId ?: ""
                // With no config for the format, the cooldown defaults to 20 seconds.
                val cooldownInterval = adTypeConfig?.cooldownSeconds ?: 20

                // 3. Find fallback to exclude from high CPM loop
                val fallbackAdUnit = electFallback(adUnits, publisherAdUnitId)

                // 4. Build waterfall list — highest bidFloor first, excluding fallback
                val waterfallAdUnits = adUnits
                    .filter { it != fallbackAdUnit }
                    .sortedByDescending { it.bidFloor }

                // The waterfall is every unit except the elected fallback, highest bidFloor first.
                // For A(5), B(2, isFallback) and C(8), B is the fallback and the order is C, A.
                // With zero units, or one, this list is empty and the loop waits with growing
                // backoff.
                if (waterfallAdUnits.isEmpty()) {
                    GarsavanLogger.info(TAG, "No high CPM ad units for $adFormatType, waiting")
                    delay(backoff.getNextBackoffMillis())
                    backedOff = true
                    continue
                }

                // Reset backoff after recovery from empty state
                if (backedOff) {
                    backoff.reset()
                    backedOff = false
                }

                // 5. Run waterfall
                val loadedAd = runWaterfall(waterfallAdUnits, cooldownInterval, adFormatType, garsavanRequestId, trackAdSequentialCall)

                if (loadedAd == null) {
                    // All attempts failed — backoff and retry
                    val delayMs = backoff.getNextBackoffMillis()
                    GarsavanLogger.info(TAG, "Waterfall exhausted for $adFormatType, backing off ${delayMs}ms")
                    if (delayMs > 0) delay(delayMs)
                    continue
                }

                // 6. Hold the ad and wait for onAdShown
                val state = formatStates[adFormatType] ?: return // Stopped
                state.loadedHighCpmAd = loadedAd
                backoff.reset()
                // Cooldown state is reset only after a successful high CPM load. Exhausted
                // waterfalls leave it in place.
                cooldownTracker.reset(adFormatType)

                val bidFloorInfo = loadedAd.overrideBidFloor?.let { "overrideBidFloor=${it.toDouble()}" }
                    ?: "bidFloor=${loadedAd.bidFloor}"
                GarsavanLogger.info(TAG, "High CPM ad loaded for $adFormatType: ${loadedAd.adUnitId} ($bidFloorInfo), waiting for show")
                awaitAdShown { cont -> state.highCpmShowContinuation.set(cont); if (cont != null) onAdLoaded() }
                state.loadedHighCpmAd = null

                GarsavanLogger.info(TAG, "High CPM ad shown for $adFormatType, restarting cycle")
                // Loop continues immediately

            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                GarsavanLogger.error(TAG, "Unexpected error in high CPM loop for $adFormatType: ${e.message}", e)
                delay(backoff.getNextBackoffMillis())
            }
        }
    }

    // ---- Waterfall ----

    /**
     * Run the waterfall across the provided ad units in order.
     * Returns the first successfully loaded ad, or null if all fail.
     */
    private suspend fun runWaterfall(
        adUnits: List<AdUnit>,
        cooldownSeconds: Int,
        adFormatType: GarsavanAdFormatType,
        garsavanRequestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit
    ): FullscreenAd? {
        // Cooldown is tracked per format, not per unit. One group member's attempt can cause later
        // group members in the same pass to be skipped.
        for ((index, adUnit) in adUnits.withIndex()) {
            val bidFloorInfo = adUnit.overrideBidFloor?.let { "overrideBidFloor=${it.toDouble()}" }
                ?: "bidFloor=${adUnit.bidFloor}"
            GarsavanLogger.info(TAG, "Waterfall step ${index + 1}/${adUnits.size} for $adFormatType: ${adUnit.adUnitId} ($bidFloorInfo)")

            // Check cooldown for cooldown-group ad units
            if (adUnit.inCooldownGroup &&
                cooldownTracker.isInCooldown(adFormatType, cooldownSeconds)
            ) {
                GarsavanLogger.info(TAG, "Skipping ${adUnit.adUnitId} due to cooldown")
                continue
            }

            // Record cooldown attempt for group members
            if (adUnit.inCooldownGroup) {
                // The attempt is recorded before loading, so it counts whether the load succeeds
                // or fails.
                cooldownTracker.recordCooldownAttempt(adFormatType)
            }

            val loadedAd = loadAdUnit(adUnit, adFormatType, garsavanRequestId, trackAdSequentialCall)
            if (loadedAd != null) {
                return loadedAd
            }
        }
        return null
    }

    // ---- Ad Loading ----

    private suspend fun loadAdUnit(
        adUnit: AdUnit,
        adFormatType: GarsavanAdFormatType,
        garsavanRequestId: String,
        trackAdSequentialCall: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit
    ): FullscreenAd? {
        // A null instance counts as a failed load, which the callers handle with backoff.
        val internal = adInstanceManager.createOrGetAdInstance(
            adUnits = listOf(adUnit),
            adFormatType = adFormatType,
            requestedAdFormatType = adFormatType,
            context = "continuous"
        ) ?: return null

        val ad = internal.first()
        // An instance that is already ready is returned as is, without applying this unit's bid
        // floors or loading again.
        if (ad.isReady()) return ad

        ad.updateBidFloor(adUnit.bidFloor, adUnit.overrideBidFloor)

        return adInstanceManager.startLoadingAd(
            requestedAdFormatType = adFormatType,
            adFormatType = adFormatType,
            ad = ad,
            isManual = false,
            garsavanRequestId = garsavanRequestId,
            trackAdSequentialCall = trackAdSequentialCall
        )
    }

    // ---- Helpers ----

    /**
     * Suspend until [onAdShown] is called by the orchestrator.
     * Uses suspendCancellableCoroutine so cancellation properly cleans up the coroutine.
     */
    private suspend fun awaitAdShown(setContinuation: (CancellableContinuation<Unit>?) -> Unit) {
        // The continuation is stored from inside the block, so it exists only while this coroutine
        // is actually suspended.
        suspendCancellableCoroutine<Unit> { cont ->
            setContinuation(cont)
            // Dropping the stored reference on cancellation keeps onAdShown from resuming a
            // cancelled coroutine.
            cont.invokeOnCancellation {
                // Clean up on cancellation to prevent leaks
                setContinuation(null)
            }
        }
    }

    companion object {
        private const val TAG = "ContinuousLoadingStrategy"

        /**
         * Elect the fallback ad unit: lowest bidFloor among isFallback=true.
         * If none are marked isFallback, the ad unit with the lowest bidFloor is used.
         * With no ad units, a fallback for the publisher's ad unit is created.
         */
        fun electFallback(adUnits: List<AdUnit>, publisherAdUnitId: String): AdUnit {
            // With no configured units, the publisher's own ad unit id is loaded as fallback.
            if (adUnits.isEmpty()) {
                return AdUnit(adUnitId = publisherAdUnitId, isFallback = true)
            }

            // sortedBy is stable, so units with equal bidFloor keep their config order when
            // picking the lowest.
            val sorted = adUnits.sortedBy { it.bidFloor }

            // Prefer the lowest-bidFloor ad unit marked as fallback
            val fallback = sorted.firstOrNull { it.isFallback }
            if (fallback != null) return fallback

            // When nothing is marked isFallback, the cheapest unit is taken. For floors 3, 1 and
            // 7, the unit with 1 is chosen.
            return sorted.first()
        }
    }
}
