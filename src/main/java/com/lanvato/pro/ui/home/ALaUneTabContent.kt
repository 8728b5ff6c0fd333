/*
 * Lays out the featured feed as one lazy column under a pull-to-refresh container. The caller
 * supplies the listings, the counts per category, the wishlist ids and a single comment list. This
 * screen keeps only which listing has its comments open and the draft, and hands every action back
 * through callbacks. Opening a listing's comments asks the caller to load them, and the shared
 * comment list is then shown under that listing alone. A pull calls onRefresh and then the action
 * RefreshEndAction builds for the pull state.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lanvato.pro.models.Product
import com.lanvato.pro.models.ProductCategories
import com.lanvato.pro.models.ProductComment
import com.lanvato.pro.ui.components.LikeToggle
import com.lanvato.pro.ui.theme.KoloOrange

/**
 * The À la une feed: category shortcuts, then one card per featured listing with its seller, photo,
 * heart, report, and its comments inline (opened one listing at a time). Pulling down refreshes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ALaUneTabContent(
    products: List<Product>,
    categoryCounts: Map<String, Int>,
    isLoading: Boolean,
    wishlistIds: Set<String>,
    localizeCategoryName: (String) -> String,
    localizeSellerName: (String) -> String,
    onTapProduct: (Product) -> Unit,
    onToggleWishlist: (Product) -> Unit,
    onToggleLike: (Product) -> Unit,
    onNavigateToCategory: (String) -> Unit,
    onOpenSellerProfileId: (String) -> Unit,
    onReportProduct: (Product) -> Unit,
    onFullscreen: (Product) -> Unit,
    comments: List<ProductComment>,
    currentUserId: String?,
    currentUserIsVisitor: Boolean,
    onLoadComments: (String) -> Unit,
    onPostComment: (productId: String, text: String, onPosted: () -> Unit) -> Unit,
    onRefresh: () -> Unit
) {
    val pullState = rememberPullToRefreshState()
    // The effect is keyed on a constant, so it runs once per refresh. It leaves composition when
    // isRefreshing turns false and starts again on the next pull.
    if (pullState.isRefreshing) {
        LaunchedEffect(true) {
            // onRefresh is a plain callback, so the next line runs as soon as it returns, not when
            // any reload it starts completes.
            onRefresh()
            RefreshEndAction(pullState)()
        }
    }
    // Saved across configuration changes. Holding a single id keeps at most one listing's comments
    // open at a time.
    var openCommentsFor by rememberSaveable { mutableStateOf<String?>(null) }
    // Counts are keyed by descriptor label, and only categories with at least one article get a
    // shortcut. With counts {A: 3, B: 0}, only the descriptor labelled A shows; a label missing
    // from the map counts as 0.
    val categories = ProductCategories.DESCRIPTORS.filter { (categoryCounts[it.label] ?: 0) > 0 }
    // The keys are widened to String? only to match the item builder's map type; the entries stay
    // the same.
    val categoryItem = ALaUneCategoryItemContent(categories, categoryCounts.mapKeys { it.key as String? }, onNavigateToCategory)
    Box(Modifier.fillMaxSize().nestedScroll(pullState.nestedScrollConnection)) {
        LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (categories.isNotEmpty()) {
                item {
                    LazyRow(contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Compose rejects duplicate keys, so descriptor ids must be unique within
                        // the row.
                        items(categories.size, key = { categories[it].id }) { index ->
                            categoryItem.invoke(this, index)
                        }
                    }
                }
            }
            // The empty message waits until loading ends, so it does not appear while the listings
            // are still being fetched.
            if (products.isEmpty() && !isLoading) {
                item { Text("Aucun article à la une pour le moment.", Modifier.padding(24.dp), color = Color.Gray) }
            }
            // Product ids are the item keys. They must be unique in the list, and they let each
            // row keep its place when the list changes.
            items(products.size, key = { products[it].id }) { index ->
                val product = products[index]
                val commentsOpen = openCommentsFor == product.id
                Column(Modifier.fillMaxWidth()) {
                    // The seller line shows the localized name for sellerId and opens that
                    // seller's profile by id.
                    Text(
                        localizeSellerName(product.sellerId),
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)
                            .clickable(onClick = InstagramCardSellerNameClick { onOpenSellerProfileId(product.sellerId) })
                    )
                    AsyncImage(
                        model = product.imageUrls.firstOrNull(),
                        contentDescription = product.title,
                        modifier = Modifier.fillMaxWidth().aspectRatio(1f).background(Color.LightGray.copy(alpha = 0.4f))
                            .clickable(onClick = InstagramCardImageClick { onFullscreen(product) }),
                        contentScale = ContentScale.Crop
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        LikeToggle(product, InstagramCardLikeClick { onToggleLike(product) })
                        // The heart reflects wishlistIds from the caller, not a flag on the
                        // product, so it changes only when the caller passes a new set.
                        IconButton(onClick = WishlistToggleAction(onToggleWishlist, product)) {
                            val favorite = product.id in wishlistIds
                            Icon(
                                if (favorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                                contentDescription = if (favorite) "Retirer des favoris" else "Ajouter aux favoris",
                                tint = if (favorite) KoloOrange else Color.Gray
                            )
                        }
                        // Opening sets this listing's id, replacing any other open listing, and
                        // asks the caller for its comments. Tapping the open one again only closes
                        // it and loads nothing.
                        IconButton(onClick = InstagramCardCommentsClick {
                            openCommentsFor = if (commentsOpen) null else product.id
                            if (!commentsOpen) onLoadComments(product.id)
                        }) { Icon(Icons.Filled.ChatBubbleOutline, contentDescription = "Commentaires") }
                        IconButton(onClick = InstagramCardReportClick { onReportProduct(product) }) {
                            Icon(Icons.Filled.Flag, contentDescription = "Signaler")
                        }
                    }
                    // This title line is the only tap that opens the product itself; the photo
                    // opens full screen instead. The price is truncated to whole units.
                    Text(
                        "${product.title} · ${product.price.toInt()} ${product.currency}",
                        modifier = Modifier.padding(horizontal = 12.dp).clickable { onTapProduct(product) }
                    )
                    Text(localizeCategoryName(product.category), fontSize = 12.sp, color = Color.Gray, modifier = Modifier.padding(horizontal = 12.dp))
                    // comments is one shared list, so it is drawn only under the open listing.
                    // What it holds before the load completes is up to the caller.
                    if (commentsOpen) {
                        InlineComments(product.id, comments, currentUserId, currentUserIsVisitor, onPostComment)
                    }
                    HorizontalDivider(Modifier.padding(top = 8.dp))
                }
            }
        }
        PullToRefreshContainer(state = pullState, modifier = Modifier.align(Alignment.TopCenter))
    }
}

/**
 * Lists the given comments, indenting replies (those with a parentId) and marking the current
 * user's own with (vous). Below them sits a composer, shown only to users who are not visitors.
 */
@Composable
private fun InlineComments(
    productId: String,
    comments: List<ProductComment>,
    currentUserId: String?,
    currentUserIsVisitor: Boolean,
    onPostComment: (String, String, () -> Unit) -> Unit
) {
    Column(Modifier.padding(horizontal = 12.dp)) {
        // An empty list shows the placeholder, and the composer still appears below it.
        if (comments.isEmpty()) Text("Aucun commentaire.", fontSize = 12.sp, color = Color.Gray)
        comments.forEach { comment ->
            Text(
                "${comment.authorNickname}${if (comment.authorId == currentUserId) " (vous)" else ""} : ${comment.text}",
                fontSize = 13.sp,
                modifier = Modifier.padding(start = if (comment.parentId != null) 16.dp else 0.dp, top = 2.dp)
            )
        }
        if (!currentUserIsVisitor) {
            // Keyed on productId, so switching to another listing starts from an empty draft.
            var draft by remember(productId) { mutableStateOf("") }
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(draft, { draft = it }, Modifier.weight(1f), placeholder = { Text("Ajouter un commentaire…") })
                // Blank drafts are never sent. The draft is cleared only inside the onPosted
                // callback, so the text stays until the caller calls it.
                IconButton(onClick = { if (draft.isNotBlank()) onPostComment(productId, draft) { draft = "" } }) {
                    Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Envoyer")
                }
            }
        }
    }
}
