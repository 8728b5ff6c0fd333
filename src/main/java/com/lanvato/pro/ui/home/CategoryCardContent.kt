/*
 * Draws one category card: a full-size cropped image under a gradient from transparent to black,
 * with the category label and an item-count line pinned to the bottom-left corner. The image is
 * chosen by the descriptor's id, but the count is looked up in categoryCounts by the descriptor's
 * label.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvato.pro.models.ProductCategories

/**
 * The descriptor supplies both the image and the text, and categoryCounts is only read here.
 */
class CategoryCardContent(
    private val descriptor: ProductCategories.Descriptor,
    private val categoryCounts: Map<String, Int>
) {
    @Composable
    fun Content() {
        Box(
            modifier = Modifier.fillMaxSize()
        ) {
            // Crop fills the whole box and cuts off any overflow. The label doubles as the content
            // description.
            Image(
                painter = painterResource(getCategoryDrawableId(descriptor.id)),
                contentDescription = descriptor.label,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Dégradé pour lisibilité
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Transparent, Color.Black.copy(alpha = 0.78f)
                        )
                    )
                )
            )
            // En bas à gauche, texte verticalement haut
            Column(
                modifier = Modifier.align(Alignment.BottomStart)
                    .padding(
                        horizontal = 16.dp, vertical = 18.dp
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Long labels stop at two lines with an ellipsis, which keeps the text block's
                // height bounded.
                Text(
                    text = descriptor.label,
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                // A label missing from the map counts as zero and shows "Aucun article".
                val count = categoryCounts[descriptor.label] ?: 0
                // 0 gives the "none" text and 1 the singular; any other value, such as 5 or a
                // negative number, uses the plural form, giving "5 articles disponibles".
                val label = when (count) {
                    0 -> "Aucun article"
                    1 -> "1 article disponible"
                    else -> "$count articles disponibles"
                }
                Text(
                    text = label,
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
        }
    }
}
