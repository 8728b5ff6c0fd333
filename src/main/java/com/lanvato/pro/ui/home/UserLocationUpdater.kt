/*
 * Replaces the shared user location with each received value, including null.
 */
package com.lanvato.pro.ui.home

import android.location.Location
import androidx.compose.runtime.MutableState

private class UserLocationUpdater(
    private val userLocation: MutableState<Location?>,
) : (Location?) -> Unit {
    override fun invoke(location: Location?) {
        userLocation.value = location
    }
}
