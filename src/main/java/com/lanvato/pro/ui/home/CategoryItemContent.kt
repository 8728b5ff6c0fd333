/*
 * Draws one selectable category chip in a lazy list. The index picks a string from items, and that
 * string is compared with the shared selectedCategory state to choose the colours. It is shown
 * through the localization lookup and passed to the view model when tapped.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.viewmodels.SearchViewModel

class CategoryItemContent(
    private val items: List<String>,
    private val selectedCategory: State<String?>,
    private val viewModel: SearchViewModel,
    private val localizationManager: LocalizationManager
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // This throws when index is outside items, so the list's item count must equal items.size.
        val cat = items[index]
        // Reading State.value here recomposes the chip whenever the selection changes. For items
        // ["a","b"] and selection "b", only index 1 is highlighted, and null highlights none.
        val isSelected = selectedCategory.value == cat
        val shape = RoundedCornerShape(50)

        val containerColor =
            if (isSelected) MaterialTheme.colorScheme.secondary
            else MaterialTheme.colorScheme.surfaceVariant

        val contentColor =
            if (isSelected) MaterialTheme.colorScheme.onPrimary
            else MaterialTheme.colorScheme.onSurface

        Surface(
            shape = shape,
            color = containerColor,
            contentColor = contentColor,
            tonalElevation = 2.dp,
            onClick = { viewModel.onCategorySelected(cat) }
        ) {
            // The raw category string is used as the localization key, while selection and clicks
            // use the raw value.
            Text(
                text = localizationManager.localized(cat),
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.labelLarge
            )
        }
    }
}
