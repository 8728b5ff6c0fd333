/*
 * Builds a comparator ordering products by straight-line distance in meters from the user's
 * coordinates, computed with Location.distanceBetween.
 */
package com.lanvato.pro.viewmodels

import android.location.Location
import com.lanvato.pro.models.Product

internal fun SearchViewModel.distanceComparator(userLatLng: Pair<Double, Double>): Comparator<Product> {
        return compareBy<Product> { p ->
            val la = p.latitude ?: return@compareBy Double.MAX_VALUE
            val lo = p.longitude ?: return@compareBy Double.MAX_VALUE
            val r = FloatArray(1)
            Location.distanceBetween(userLatLng.first, userLatLng.second, la, lo, r)
            r[0].toDouble()
        }
    }
