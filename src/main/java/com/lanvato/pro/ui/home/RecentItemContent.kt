/*
 * Draws one recent search as a rounded, half-transparent card with a faint outline. Tapping the
 * card resubmits that text as the search query. The RecentSearchRow inside supplies the label and
 * its own delete icon.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.viewmodels.SearchViewModel

class RecentItemContent(
    private val items: List<String>,
    private val viewModel: SearchViewModel,
    private val localizationManager: LocalizationManager
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items or this throws.
        val recent = items[index]
        val shape = RoundedCornerShape(12.dp)

        val containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)

        // Both the card's onClick and the row's close icon take taps, and each calls a different
        // view model method.
        Surface(
            shape = shape,
            color = containerColor,
            border = BorderStroke(
                1.dp,
                MaterialTheme.colorScheme.outline.copy(alpha = 0.2f)
            ),
            onClick = { viewModel.onSearchQueryChanged(recent) },
            content = { RecentSearchRow(recent, localizationManager, viewModel)() }
        )
    }
}
