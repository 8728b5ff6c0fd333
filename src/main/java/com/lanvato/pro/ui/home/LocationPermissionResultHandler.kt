/*
 * Stores each received location into shared state, so a null location clears the previous one.
 */
package com.lanvato.pro.ui.home

import android.location.Location
import androidx.compose.runtime.MutableState

private class LocationPermissionResultHandler(
    private val userLocation: MutableState<Location?>,
) : (Location?) -> Unit {
    override fun invoke(location: Location?) {
        userLocation.value = location
    }
}
