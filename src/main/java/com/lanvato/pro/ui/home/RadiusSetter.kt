/*
 * A callback that writes the chosen radius in kilometres, or null, into shared state.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

internal class RadiusSetter(
    private val selectedRadiusKm: MutableState<Float?>
) : (Float?) -> Unit {
    override fun invoke(radiusKm: Float?) { selectedRadiusKm.value = radiusKm }
}
