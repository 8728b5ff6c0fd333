/*
 * Publishes as a StateFlow whether the device can reach the internet. The value is read once at
 * construction, then a default-network callback reads it again on every change, so collectors see
 * only the latest yes or no.
 */
package com.lanvato.pro.managers

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Follows the system's connectivity service: connected while the default network offers internet.
 */
class NetworkManager(context: Context) {
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Must stay below connectivity: currentlyConnected reads that property while this initializer
     * runs, and with the two swapped it would not be set yet.
     */
    private val _isConnected = MutableStateFlow(currentlyConnected())

    init {
        connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            // Each event ignores its own arguments and reads the active network again, so a loss
            // while another network is already active can still read as connected.
            override fun onAvailable(network: Network) = checkNow()
            override fun onLost(network: Network) = checkNow()
            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = checkNow()
        })
    }

    fun isConnected(): StateFlow<Boolean> = _isConnected.asStateFlow()

    fun checkNow() {
        _isConnected.value = currentlyConnected()
    }

    private fun currentlyConnected(): Boolean {
        // No active network, or no capabilities for it, reads as disconnected.
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork ?: return false)
        return capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
    }
}
