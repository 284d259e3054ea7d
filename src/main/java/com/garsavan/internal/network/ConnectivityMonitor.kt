/*
 * Suspends a caller until the device has a network, using a one-shot deferred that the
 * default-network callback completes.
 */
package com.garsavan.internal.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.CompletableDeferred

/**
 * Tells when the device has a connected network, through Android's [ConnectivityManager].
 */
internal class ConnectivityMonitor(context: Context) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Returns at once while there is an active network, else suspends until one becomes
     * available. The network callback is unregistered when this returns or is cancelled.
     */
    suspend fun awaitConnected() {
        // No callback is registered when a network is already active.
        if (connectivityManager.activeNetwork != null) return

        val available = CompletableDeferred<Unit>()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // complete has no effect after the first call, so later onAvailable calls change
                // nothing.
                available.complete(Unit)
            }
        }
        // A default-network callback gets onAvailable at once if a default network exists when it
        // is registered, so a network that appears just after the check above still ends the wait.
        connectivityManager.registerDefaultNetworkCallback(callback)
        try {
            available.await()
        } finally {
            connectivityManager.unregisterNetworkCallback(callback)
        }
    }
}
