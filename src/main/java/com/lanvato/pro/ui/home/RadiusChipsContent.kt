/*
 * Emits one filter chip per radius option, marking the one whose value equals the current
 * selection.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.remember

class RadiusChipsContent(
    private val selectedRadiusKm: Float?,
    private val onRadiusSelected: (Float?) -> Unit,
): (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        val radiusOptions = listOf(
            null to "Tous",
            5.0f to "< 5 km",
            10.0f to "< 10 km",
            20.0f to "< 20 km",
        )
        // Options share a null content type; with a null key, positions identify items.
        scope.items(count = radiusOptions.size, key = null, contentType = ItemContentTypeFunction(NullContentType, radiusOptions)) { index ->
            val (value, label) = radiusOptions[index]
            // A null selection matches the "Tous" chip.
            val selected = selectedRadiusKm == value
            // Remembered per callback and value so the chip keeps the same lambda across
            // recompositions.
            val onClick = remember(onRadiusSelected, value) {
                { onRadiusSelected(value) }
            }
            FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
        }
    }

}
