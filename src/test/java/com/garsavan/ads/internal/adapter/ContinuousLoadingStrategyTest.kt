/*
 * Tests ContinuousLoadingStrategy against an AdNetwork whose unfilledAdUnitIds make chosen units
 * fail and whose requestedFloors record each request's floor. Each format loads a fallback unit
 * and a waterfall that is tried from the highest bid floor down. The tests check which units are
 * attempted, which ready ad is preferred, and what show, onAdShown, stopping, connectivity and the
 * cooldown group change.
 */
package com.garsavan.ads.internal.adapter

import android.net.ConnectivityManager
import com.garsavan.ads.GarsavanAdFormatType.INTERSTITIAL
import com.garsavan.ads.GarsavanAdFormatType.REWARDED
import com.garsavan.ads.GarsavanAdInternal
import com.garsavan.ads.GarsavanAdFormatType
import com.garsavan.ads.internal.adapter.ContinuousLoadingStrategy.Companion.electFallback
import com.garsavan.ads.internal.model.AdStrategy
import com.garsavan.ads.internal.model.AdTypeConfig
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.network.AdNetwork
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigRepository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.job
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class ContinuousLoadingStrategyTest {

    private val context = RuntimeEnvironment.getApplication()
    private val network = AdNetwork()
    private val configRepository = ConfigRepository()

    // Ad unit ids of the load attempts, in order.
    private val attempts = mutableListOf<String>()
    /**
     * Records only the ad unit id; the format, manual flag and last argument are ignored.
     */
    private val track: (GarsavanAdInternal, GarsavanAdFormatType, Boolean, String) -> Unit =
        { ad, _, _, _ -> attempts += (ad as FullscreenAd).adUnitId }

    /** Starts interstitial loading with [adUnits] as its config (none: no strategy at all). */
    private fun TestScope.start(vararg adUnits: AdUnit): ContinuousLoadingStrategy {
        if (adUnits.isNotEmpty()) {
            // Without ad units no strategy is set at all, and the tests then expect the publisher
            // id given below to be loaded.
            val config = AdTypeConfig(adUnits.toList(), cooldownSeconds = 20)
            configRepository.setStrategy(AdStrategy("request-1", mapOf(INTERSTITIAL to config)))
        }
        val strategy = ContinuousLoadingStrategy(
            backgroundScope, AdInstanceManager(network), configRepository, ConnectivityMonitor(context)
        )
        strategy.startLoading(INTERSTITIAL, "publisher", track)
        runCurrent()
        return strategy
    }

    private fun ContinuousLoadingStrategy.loadedId() = getLoadedAd(INTERSTITIAL)?.adUnitId

    @Test
    fun startLoadingLoadsFallbackAndFirstWaterfallUnitAndPrefersHighCpm() = runTest {
        val strategy = start(AdUnit("low", 1.0), AdUnit("mid", 5.0), AdUnit("high", 8.0))

        // No unit is marked isFallback, so low, at the lowest floor 1.0, is the fallback. The
        // waterfall starts at high 8.0 and stops there because high filled, so mid is never tried.
        // The ids are sorted so the check ignores the order of the two loads.
        assertEquals(listOf("high", "low"), attempts.sorted())
        assertEquals("high", strategy.loadedId())
        strategy.getLoadedAd(INTERSTITIAL)!!.show()
        // Once high is shown it is no longer ready, so the next ready ad, low, is returned.
        assertEquals("low", strategy.loadedId())
    }

    @Test
    fun awaitLoadedAdWaitsForTheFirstLoad() = runTest {
        network.unfilledAdUnitIds += "publisher"
        val strategy = start()
        val awaited = async { strategy.awaitLoadedAd(INTERSTITIAL) }
        runCurrent()
        assertFalse(awaited.isCompleted)

        network.unfilledAdUnitIds.clear()
        // One second of virtual time lets the retry of publisher run, and this time it fills.
        advanceTimeBy(1_000)
        runCurrent()
        assertEquals("publisher", awaited.await().adUnitId)
    }

    @Test
    fun showAndOnAdShownLoadBothAgain() = runTest {
        val strategy = start(AdUnit("fallback", 1.0, isFallback = true), AdUnit("high", 5.0))
        strategy.getLoadedAd(INTERSTITIAL)!!.show()
        strategy.getLoadedAd(INTERSTITIAL)!!.show()
        assertFalse(strategy.hasLoadedAd(INTERSTITIAL))
        attempts.clear()

        strategy.onAdShown(INTERSTITIAL)
        runCurrent()
        // onAdShown starts both the fallback and the waterfall again, and the waterfall starts
        // again from high.
        assertEquals(listOf("fallback", "high"), attempts.sorted())
        assertEquals("high", strategy.loadedId())
    }

    @Test
    fun stopLoadingAndStopAllEndTheLoops() = runTest {
        val strategy = start()
        strategy.startLoading(REWARDED, "publisher-rewarded", track)
        runCurrent()

        strategy.stopLoading(INTERSTITIAL)
        // Stopping drops the interstitial that was already loaded; rewarded keeps its ad.
        assertNull(strategy.getLoadedAd(INTERSTITIAL))
        assertTrue(strategy.hasLoadedAd(REWARDED))

        strategy.stopAll()
        assertFalse(strategy.hasLoadedAd(REWARDED))
        runCurrent()
        // After stopAll, no coroutine started in backgroundScope is still active.
        assertTrue(backgroundScope.coroutineContext.job.children.none { it.isActive })
    }

    @Test
    fun nothingLoadsUntilConnectivityManagerReportsANetwork() = runTest {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
        val shadow = shadowOf(connectivityManager)
        // With no default network, awaitConnected registers a callback and suspends, so ten
        // seconds pass with no attempt.
        shadow.setDefaultNetworkActive(false)
        val strategy = start()
        advanceTimeBy(10_000)
        assertTrue(attempts.isEmpty())

        shadow.setDefaultNetworkActive(true)
        shadow.networkCallbacks.toList().forEach { it.onAvailable(connectivityManager.activeNetwork!!) }
        runCurrent()
        assertEquals("publisher", strategy.loadedId())
        // Empty because the finally block unregistered the callback once the wait ended.
        assertTrue(shadow.networkCallbacks.isEmpty())
    }

    @Test
    fun electFallbackPicksLowestMarkedElseLowestElsePublisherUnit() {
        val marked = listOf(AdUnit("a", 1.0), AdUnit("b", 5.0, isFallback = true), AdUnit("c", 3.0, isFallback = true))
        // Among marked units the lowest floor wins, c at 3.0 over b at 5.0, even though the
        // unmarked a is lower still.
        assertEquals("c", electFallback(marked, "publisher").adUnitId)
        // With none marked, the lowest floor is taken whatever the list order.
        assertEquals("a", electFallback(listOf(AdUnit("c", 3.0), AdUnit("a", 1.0)), "publisher").adUnitId)
        // With no units, the publisher id is used, marked as fallback, with the AdUnit defaults
        // for everything else.
        assertEquals(AdUnit("publisher", isFallback = true), electFallback(emptyList(), "publisher"))
    }

    @Test
    fun unfilledUnitIsPassedOverForTheNext() = runTest {
        network.unfilledAdUnitIds += "high"
        val strategy = start(AdUnit("fallback", 1.0, isFallback = true), AdUnit("high", 8.0), AdUnit("mid", 5.0))

        // The waterfall tries high 8.0, gets no fill and moves on to mid 5.0; minus removes the
        // fallback's one attempt wherever it falls.
        assertEquals(listOf("high", "mid"), attempts - "fallback")
        assertEquals("mid", strategy.loadedId())
    }

    @Test
    fun secondCooldownGroupUnitIsSkippedWithinTheCooldown() = runTest {
        network.unfilledAdUnitIds += "group-high"
        val strategy = start(
            AdUnit("fallback", 1.0, isFallback = true),
            AdUnit("group-high", 8.0, inCooldownGroup = true),
            AdUnit("group-mid", 5.0, inCooldownGroup = true),
            AdUnit("low", 3.0)
        )

        // group-high's attempt starts the group's 20 s cooldown, so group-mid is skipped despite
        // its higher floor and low 3.0 is tried next.
        assertEquals(listOf("group-high", "low"), attempts - "fallback")
        assertEquals("low", strategy.loadedId())
    }

    @Test
    fun fallbackLoadsWithoutItsOverrideBidFloor() = runTest {
        start(AdUnit("fallback", 2.0, 9.0, isFallback = true), AdUnit("high", 5.0, 7.0))

        assertEquals(2.0, network.requestedFloors["fallback"]!!, 0.0)
        // The fallback is requested at its bidFloor 2.0, not at its override 9.0, while the
        // waterfall unit uses its override 7.0 instead of 5.0.
        assertEquals(7.0, network.requestedFloors["high"]!!, 0.0)
    }
}
