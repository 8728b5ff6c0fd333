/*
 * Lays out the Découvrir feed as a single LazyColumn. Listings first pass a radius filter and are
 * then cut into rows of three. Each header-and-carousel section is added only when its list is
 * non-empty, while the radius chips are always present. A spinner stands in for the listing rows
 * only while loading with nothing to show. Every tap is forwarded unchanged to the caller's
 * callbacks; the only state this code keeps is derived per composition.
 */
package com.lanvato.pro.ui.home

import android.location.Location
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvato.pro.models.Product
import com.lanvato.pro.models.ProductCategories
import com.lanvato.pro.models.SellerPublicProfile
import com.lanvato.pro.ui.components.ProductCard
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The Découvrir feed: certified and suggested boutiques, categories with their counts, sponsored
 * listings, the radius chips, then the listings three to a row. A radius of 0 means no limit.
 */
@Composable
fun DecouvrirTabContent(
    sortedProducts: List<Product>,
    sponsoredProducts: List<Product>,
    isLoading: Boolean,
    userLocation: Location?,
    wishlistIds: Set<String>,
    certifiedSellers: List<SellerPublicProfile>,
    suggestedSellers: List<SellerPublicProfile>,
    categoryCounts: Map<String, Int>,
    localizeCategoryName: (String) -> String,
    localizeSellerName: (String) -> String,
    onTapProduct: (Product) -> Unit,
    onToggleWishlist: (Product) -> Unit,
    onToggleLike: (Product) -> Unit,
    onNavigateToCategory: (String) -> Unit,
    onOpenAllCategories: () -> Unit,
    onOpenAllSuggestedSellers: () -> Unit,
    onOpenSellerProfile: (SellerPublicProfile) -> Unit,
    onOpenSellerProfileId: (String) -> Unit,
    onReportProduct: (Product) -> Unit,
    onFullscreen: (Product) -> Unit,
    radiusKm: Float,
    onRadiusChange: (Float) -> Unit
) {
    // A listing is kept when there is no radius limit, when its distance is unknown (no
    // coordinates on the listing, or no user fix), or when it lies inside the radius. For example,
    // with radiusKm 5, a listing at 4200 m stays and one at 5300 m is dropped.
    val shown = sortedProducts.filter { product ->
        val meters = distanceMeters(product, userLocation)
        radiusKm <= 0f || meters == null || meters <= radiusKm * 1000f
    }
    // With seven listings, this gives rows of 3, 3 and 1; the last row can be short.
    val rows = shown.chunked(3)
    // Categories with a zero or missing count are hidden, and the rest keep the DESCRIPTORS order.
    val categories = ProductCategories.DESCRIPTORS.filter { (categoryCounts[it.label] ?: 0) > 0 }
    // Created on each recomposition and used only for the sponsored cards; it gives day/month,
    // such as 05/03.
    val dayFormat = SimpleDateFormat("dd/MM", Locale.FRENCH)
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The header and the carousel are separate lazy items, and both are left out when there
        // are no certified sellers.
        if (certifiedSellers.isNotEmpty()) {
            item { SectionHeader("Boutiques certifiées") }
            item {
                LazyRow(contentPadding = PaddingValues(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Item keys come from CertifiedBoutiqueKey, built from the seller list and an
                    // id selector.
                    items(certifiedSellers.size, key = CertifiedBoutiqueKey({ it.id }, certifiedSellers)) { index ->
                        val seller = certifiedSellers[index]
                        TextButton(onClick = CertifiedBoutiqueClick(onOpenSellerProfile, seller)) {
                            // An empty nickname falls back to the full name.
                            Text(seller.nickname.ifEmpty { seller.fullName })
                        }
                    }
                }
            }
        }
        if (categories.isNotEmpty()) {
            item { SectionHeader("Catégories", "Tout voir", onOpenAllCategories) }
            item {
                // The counts are copied into a HashMap with nullable types for the carousel item.
                // A tapped category is passed on by its label.
                val card = CategoriesLandscapeCarouselItem(categories, { onNavigateToCategory(it.label) }, HashMap<String?, Int?>(categoryCounts))
                LazyRow(contentPadding = PaddingValues(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Lazy-list keys must be unique; two descriptors with the same id make Compose
                    // throw.
                    items(categories.size, key = { categories[it].id }) { index ->
                        card(this, index)
                    }
                }
            }
        }
        if (suggestedSellers.isNotEmpty()) {
            item { SectionHeader("Suggestions de boutiques", "Tout voir", onOpenAllSuggestedSellers) }
            item {
                val card = SuggestionsBoutiquesCarouselItem(suggestedSellers, onOpenSellerProfile)
                LazyRow(contentPadding = PaddingValues(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Item keys come from SuggestionsBoutiqueKey, built from the seller list and
                    // an id selector.
                    items(suggestedSellers.size, key = SuggestionsBoutiqueKey({ it.id }, suggestedSellers)) { index ->
                        with(card) { Content(index) }
                    }
                }
            }
        }
        if (sponsoredProducts.isNotEmpty()) {
            item { SectionHeader("Sponsorisés") }
            item {
                LazyRow(contentPadding = PaddingValues(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keyed by product id, so the same listing twice in the sponsored list makes
                    // Compose throw.
                    items(sponsoredProducts.size, key = { sponsoredProducts[it].id }) { index ->
                        val product = sponsoredProducts[index]
                        // Sponsored cards get a fixed 150 dp width inside the horizontal row.
                        Box(Modifier.width(150.dp)) {
                            ProductCard(
                                product = product,
                                sellerName = localizeSellerName(product.sellerId),
                                distanceLabel = distanceLabel(product, userLocation),
                                dayLabel = dayFormat.format(product.createdAt),
                                onClick = ProductClickAction(onTapProduct, product),
                                isDecouvrir = false,
                                isFavorited = product.id in wishlistIds,
                                onFavoriteClick = WishlistToggleAction(onToggleWishlist, product),
                                0,
                                onSellerClick = { onOpenSellerProfileId(product.sellerId) },
                                onReportClick = { onReportProduct(product) },
                                onFullscreenClick = { onFullscreen(product) },
                                onLikeClick = { onToggleLike(product) }
                            )
                        }
                    }
                }
            }
        }
        item {
            LazyRow(contentPadding = PaddingValues(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A radius of 0 is passed as null, meaning no chip is selected. A null coming back
                // from the chips turns into 0 again, so clearing the chip removes the limit, and
                // choosing 10 sends 10f.
                RadiusChipsContent(radiusKm.takeIf { it > 0f }) { onRadiusChange(it ?: 0f) }(this)
            }
        }
        // While a reload runs with rows already filtered in, the rows stay and no spinner is
        // shown.
        if (isLoading && rows.isEmpty()) {
            item { Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
        }
        val row = DecouvrirRowItem(
            rows, localizeSellerName, userLocation, wishlistIds, onTapProduct, onToggleWishlist,
            onOpenSellerProfileId, onReportProduct, onFullscreen, onToggleLike
        )
        // A row's key is its listing ids joined with ", ", such as "a, b, c". It changes whenever
        // filtering or sorting moves listings between rows.
        items(rows.size, key = { index -> rows[index].joinToString { it.id } }) { index ->
            row.Content(this, index)
        }
    }
}

/**
 * Section title in bold, taking all the width not used by the optional action button. The button
 * is drawn only when action text is given, and onAction defaults to doing nothing.
 */
@Composable
private fun SectionHeader(title: String, action: String? = null, onAction: () -> Unit = {}) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        if (action != null) TextButton(onClick = onAction) { Text(action) }
    }
}
