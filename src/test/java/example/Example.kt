/*
 * Prints the values a host would receive: a sign-in, a save and a load through PlayGamesManager,
 * then continuous interstitial loading where the top waterfall unit never fills. Each
 * PlayGamesManager call is followed by idle(), so its callback prints before the next call starts.
 * Each ad step suspends on awaitLoadedAd in virtual time.
 */
package example

import android.app.Activity
import android.os.Looper
import com.cydanix.playgamesmanager.PlayGamesManager
import com.garsavan.ads.GarsavanAdFormatType.INTERSTITIAL
import com.garsavan.ads.internal.adapter.AdInstanceManager
import com.garsavan.ads.internal.adapter.ContinuousLoadingStrategy
import com.garsavan.ads.internal.adapter.FullscreenAd
import com.garsavan.ads.internal.model.AdStrategy
import com.garsavan.ads.internal.model.AdTypeConfig
import com.garsavan.ads.internal.model.AdUnit
import com.garsavan.ads.network.AdNetwork
import com.garsavan.internal.network.ConnectivityMonitor
import com.garsavan.internal.repository.ConfigRepository
import kotlinx.coroutines.test.runTest
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the hosts' part and prints what they get back: Unity's C# scripts with [PlayGamesManager],
 * the ad SDK's entry with [ContinuousLoadingStrategy]. It asserts nothing; it is no test.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    /**
     * The Task callbacks are posted to the main looper and run only here.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun playGamesManager() {
        val manager = PlayGamesManager(Robolectric.buildActivity(Activity::class.java).setup().get())
        manager.authenticate { println("authenticate: $it") }
        idle()
        manager.saveStringToCloud("progress", "{\"level\":3}") { result, errorInfo ->
            println("save: $result $errorInfo")
        }
        idle()
        // Loads the name just saved, so the printed data is the saved JSON text.
        manager.loadStringFromCloud("progress") { data, result, errorInfo ->
            println("load: $data $result $errorInfo")
        }
        idle()
    }

    @Test
    fun continuousLoadingStrategy() = runTest {
        // waterfall-high never fills, so its attempt is printed and the waterfall moves on to
        // waterfall-mid.
        val network = AdNetwork().apply { unfilledAdUnitIds += "waterfall-high" }
        val configRepository = ConfigRepository()
        configRepository.setStrategy(AdStrategy("request-1", mapOf(INTERSTITIAL to AdTypeConfig(listOf(
            AdUnit("fallback", 0.5, isFallback = true), AdUnit("waterfall-high", 9.0), AdUnit("waterfall-mid", 4.0)
        ), cooldownSeconds = 20))))
        // backgroundScope keeps the loading loops running while the body awaits, and runTest
        // cancels it at the end.
        val strategy = ContinuousLoadingStrategy(backgroundScope, AdInstanceManager(network), configRepository,
            ConnectivityMonitor(RuntimeEnvironment.getApplication()))

        strategy.startLoading(INTERSTITIAL, "publisher") { ad, format, _, requestId ->
            println("loading $format ${(ad as FullscreenAd).adUnitId} for $requestId")
        }
        // Returns as soon as any interstitial is ready, whichever unit that is.
        val ad = strategy.awaitLoadedAd(INTERSTITIAL)
        println("loaded: ${ad.adUnitId}; showing it")
        ad.show()
        // show only clears the ad's ready flag; this call is what makes loading go on.
        strategy.onAdShown(INTERSTITIAL)
        println("next: ${strategy.awaitLoadedAd(INTERSTITIAL).adUnitId}")
        strategy.stopAll()
        // Prints false, since stopAll also drops ads that are already loaded.
        println("stopped: hasLoadedAd=${strategy.hasLoadedAd(INTERSTITIAL)}")
    }
}
