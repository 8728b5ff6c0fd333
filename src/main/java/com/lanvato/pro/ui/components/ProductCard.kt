/*
 * Draws a product listing as a card, plus the like control that other screens reuse. The card
 * takes every label and state ready-made from its caller and only reports taps back through
 * callbacks. The like control reads the signed-in user from Firebase Auth and checks whether the
 * product's likedBy list holds their uid.
 */
package com.lanvato.pro.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.google.firebase.auth.FirebaseAuth
import com.lanvato.pro.models.Product
import com.lanvato.pro.ui.theme.KoloOrange

/**
 * A listing's card: photo (the one at [imageIndex]), favourite heart, price, title, seller (a tap
 * runs [onSellerClick]) and the distance and day labels, then a row with the like toggle, full
 * screen and report, each shown when its callback is given. The Découvrir grid uses the compact
 * layout.
 */
@Composable
fun ProductCard(
    product: Product,
    sellerName: String,
    distanceLabel: String,
    dayLabel: String,
    onClick: () -> Unit,
    isDecouvrir: Boolean,
    isFavorited: Boolean,
    onFavoriteClick: () -> Unit,
    imageIndex: Int,
    onSellerClick: () -> Unit = onClick,
    onReportClick: (() -> Unit)? = null,
    onFullscreenClick: (() -> Unit)? = null,
    onLikeClick: (() -> Unit)? = null
) {
    // Taps on the heart, the seller name and the row icons go to their own handlers, so only taps
    // elsewhere reach onClick.
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick), shape = RoundedCornerShape(14.dp)) {
        Box {
            // An imageIndex outside the list falls back to the first photo: with 3 photos, index 5
            // shows photo 0. With no photos the model is null and only the grey background shows.
            // Découvrir cards are taller than wide (0.8); other cards are wider than tall (1.2).
            AsyncImage(
                model = product.imageUrls.getOrNull(imageIndex) ?: product.imageUrls.firstOrNull(),
                contentDescription = product.title,
                modifier = Modifier.fillMaxWidth().aspectRatio(if (isDecouvrir) 0.8f else 1.2f)
                    .clip(RoundedCornerShape(14.dp)).background(Color.LightGray.copy(alpha = 0.4f)),
                contentScale = ContentScale.Crop
            )
            // The heart sits over the photo's top-right corner; its icon, label and tint all
            // follow isFavorited, which the caller owns.
            IconButton(onClick = onFavoriteClick, modifier = Modifier.align(Alignment.TopEnd)) {
                Icon(
                    if (isFavorited) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = if (isFavorited) "Retirer des favoris" else "Ajouter aux favoris",
                    tint = if (isFavorited) KoloOrange else Color.White
                )
            }
        }
        Column(Modifier.padding(horizontal = 8.dp, vertical = 6.dp)) {
            // The price is truncated, not rounded: 12.99 shows as 12.
            Text("${product.price.toInt()} ${product.currency}", fontWeight = FontWeight.Bold, color = KoloOrange, fontSize = 13.sp)
            Text(product.title, maxLines = if (isDecouvrir) 1 else 2, overflow = TextOverflow.Ellipsis, fontSize = 12.sp)
            // onSellerClick defaults to onClick, so without its own handler the name opens the
            // product like the rest of the card.
            Text(sellerName, maxLines = 1, overflow = TextOverflow.Ellipsis, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.clickable(onClick = onSellerClick))
            // Blank labels are dropped before joining, so a missing distance leaves just the day
            // label with no stray separator.
            Text(listOf(distanceLabel, dayLabel).filter { it.isNotBlank() }.joinToString(" · "), fontSize = 10.sp, color = Color.Gray)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each control appears only when its callback is given; with none, the row is
                // empty.
                onLikeClick?.let { LikeToggle(product, it) }
                onFullscreenClick?.let { Icon(Icons.Filled.Fullscreen, "Plein écran", Modifier.size(18.dp).clickable(onClick = it), tint = Color.Gray) }
                onReportClick?.let { Icon(Icons.Filled.Flag, "Signaler", Modifier.size(18.dp).clickable(onClick = it), tint = Color.Gray) }
            }
        }
    }
}

/** The like of the signed-in user on [product] (filled when given) and the product's like count. */
@Composable
fun LikeToggle(product: Product, onClick: () -> Unit) {
    // Read from the current Firebase user on each composition; the icon is filled only when that
    // uid is in likedBy.
    val liked = FirebaseAuth.getInstance().currentUser?.uid in product.likedBy
    Row(Modifier.clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        Icon(
            if (liked) Icons.Filled.ThumbUp else Icons.Outlined.ThumbUp,
            contentDescription = if (liked) "Je n'aime plus" else "J'aime",
            modifier = Modifier.size(18.dp),
            tint = if (liked) KoloOrange else Color.Gray
        )
        // The number shown is the size of likedBy.
        Text(" ${product.likedBy.size}", fontSize = 11.sp)
    }
}
