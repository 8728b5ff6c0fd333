/*
 * Shows one category card in a horizontal lazy carousel. The lazy list calls the instance with an
 * item index, and the code looks up the descriptor at that index. It draws that descriptor in a
 * fixed-size, elevated, rounded card, and tapping the card reports the same descriptor to
 * onCategoryClick.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvato.pro.models.ProductCategories

internal class CategoriesLandscapeCarouselItem(
    private val items: List<ProductCategories.Descriptor>,
    private val onCategoryClick: (ProductCategories.Descriptor) -> Unit,
    private val categoryCounts: Map<String?, Int?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws; the scope argument is never
        // read.
        val item = items[index]
        Card(
            modifier = Modifier
                .width(282.dp)
                .height(176.dp)
                .clickable { onCategoryClick(item) },
            shape = RoundedCornerShape(26.dp),
            elevation = CardDefaults.cardElevation(defaultElevation = 10.dp),
        ) {
            CategoriesLandscapeCarouselContent(
                descriptor = item,
                categoryCounts = categoryCounts,
            )
        }
    }
}
