/*
 * Draws one row of a lazy product grid from items already chunked into rows. Content takes the row
 * at index, places its products side by side at equal weight, and pads short rows with spacers.
 * Card callbacks are closures that pass the product, or its seller id, to handlers given to the
 * constructor.
 */
package com.lanvato.pro.ui.home

import android.location.Location
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvato.pro.models.Product
import com.lanvato.pro.ui.components.ProductCard
import java.text.SimpleDateFormat
import java.util.Locale

/** One row of the Découvrir grid: up to three product cards of equal width. */
class DecouvrirRowItem(
    private val items: List<List<Product>>,
    private val sellerNameFor: (String) -> String,
    private val userLocation: Location?,
    private val wishlistIds: Set<String>,
    private val onProductClick: (Product) -> Unit,
    private val onWishlistToggle: (Product) -> Unit,
    private val onSellerClick: (String) -> Unit,
    private val onReport: (Product) -> Unit,
    private val onFullscreen: (Product) -> Unit,
    private val onLike: (Product) -> Unit,
) {
    /**
     * index must lie within items, or the list access throws.
     */
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        val rowProducts = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each card's Box gets weight 1f, so cards and spacers split the row width equally
            // after the 8dp gaps.
            rowProducts.forEach { product ->
                Box(
                    Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The day label comes from a new SimpleDateFormat built for each card, so a
                    // product created on 5 March shows 05/03.
                    ProductCard(
                        product = product,
                        sellerName = sellerNameFor(product.sellerId),
                        distanceLabel = distanceLabel(product, userLocation),
                        dayLabel = SimpleDateFormat("dd/MM", Locale.FRENCH).format(product.createdAt),
                        onClick = { onProductClick(product) },
                        isDecouvrir = true,
                        isFavorited = product.id in wishlistIds,
                        onFavoriteClick = { onWishlistToggle(product) },
                        0,
                        onSellerClick = { onSellerClick(product.sellerId) },
                        onReportClick = { onReport(product) },
                        onFullscreenClick = { onFullscreen(product) },
                        onLikeClick = { onLike(product) },
                    )
                }
            }
            // fill the empty slots of a short row so each card keeps a third of the width
            repeat(3 - rowProducts.size) {
                // A two-product row adds one spacer, giving three equal slots. A full row adds
                // none. A larger row gives a negative count, and repeat then runs zero times.
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
