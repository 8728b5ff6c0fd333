/*
 * Draws one card of a seller carousel: a rounded 156 by 188 dp tile with a cropped cover image, a
 * dark gradient, a round avatar at the top left, and the seller's name and a fixed label at the
 * bottom left. The class holds the seller list and the click callback. Content is called for one
 * index from a lazy list's item scope. Children of the outer Box are drawn in the order written,
 * so later ones sit on top.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lanvato.pro.models.SellerPublicProfile

internal class SuggestionsBoutiquesCarouselItem(
    private val items: List<SellerPublicProfile>,
    private val onSellerClick: (SellerPublicProfile) -> Unit
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must be in 0 until items.size, or the list lookup throws.
        val seller = items[index]

        Box(
            modifier = Modifier
                .width(156.dp)
                .height(188.dp)
                .clip(RoundedCornerShape(26.dp))
                .clickable { onSellerClick(seller) }
        ) {
            AsyncImage(
                model = seller.coverPhotoUrl ?: seller.photoUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Drawn between the image and the text: clear at the top, 68% black at the bottom, so
            // the white text stays readable on light photos.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Black.copy(alpha = 0.68f))
                        )
                    )
            )
            AsyncImage(
                model = seller.photoUrl,
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 14.dp, top = 14.dp)
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Color.LightGray),
                contentScale = ContentScale.Crop
            )
            Column(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(14.dp)
            ) {
                Text(
                    text = seller.nickname.ifEmpty { seller.fullName },
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Visiter la boutique",
                    color = Color.White.copy(alpha = 0.84f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1
                )
            }
        }
    }
}
