/*
 * Draws one tappable category tile for a lazy list, chosen by its position in items. The
 * composable reads the descriptor at that index, looks up its article count in categoryCounts by
 * label and hands the label to onCategoryClick when the tile is tapped. The class keeps no state
 * of its own: the list, the counts map and the callback are held in read-only properties set at
 * construction, so showing different data takes a new instance.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvato.pro.models.ProductCategories

// One category tile of the "à la une" carousel: round image, label and article count.
internal class ALaUneCategoryItemContent(
    private val items: List<ProductCategories.Descriptor>,
    private val categoryCounts: Map<String?, Int>,
    private val onCategoryClick: (String) -> Unit,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie in 0 until items.size, or the list lookup throws
        // IndexOutOfBoundsException.
        val descriptor = items[index]
        
        // Counts are keyed by label, not id, so a label absent from the map, for example one with
        // no recorded articles, falls back to 0.
        val count = categoryCounts[descriptor.label] ?: 0
        
        Column(
            modifier = Modifier
                .clickable { onCategoryClick(descriptor.label) }
                .width(72.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .clip(CircleShape)
                    .background(Color.LightGray.copy(alpha = 0.3f)),
                contentAlignment = Alignment.TopStart
            ) {
                // The image is picked by descriptor id, while the texts and content description
                // use the label.
                val drawableId = getCategoryDrawableId(descriptor.id)
                val painter = painterResource(id = drawableId)
                Image(
                    painter = painter,
                    contentDescription = descriptor.label,
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
            }
            
            Spacer(modifier = Modifier.height(6.dp))
            
            Text(
                text = descriptor.label,
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            
            // The count is printed as is, so an unknown category reads "0 articles".
            Text(
                text = "$count articles",
                color = Color.Gray,
                fontSize = 10.sp,
                textAlign = TextAlign.Center,
                maxLines = 1,
            )
        }
    }
}
