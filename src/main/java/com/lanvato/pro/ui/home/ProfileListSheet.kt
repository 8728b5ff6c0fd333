/*
 * Shows one section of a user's profile as a scrolling list, picked by a ProfileListDestination:
 * sold items, followers, following, wishlist, hidden items, sales history, catalogue, marketplace
 * listings or blocked users. ProfileListSheet works out the sold list, then hands the matching
 * data to LazyListScope helpers. Each helper emits either a single grey empty-state line or one
 * keyed card per row, always between a header item and a footer item. The sheet keeps no data
 * state beyond a per-row menu flag; every user action goes back out through callbacks carrying an
 * id or a Product. Sharing builds a text message with a deep link and tries WhatsApp before
 * falling back to a system chooser.
 */
package com.lanvato.pro.ui.home

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.models.Product
import com.lanvato.pro.stores.BlockedDisplayRow
import com.lanvato.pro.stores.FollowerDisplayRow
import com.lanvato.pro.stores.RemoteProfileData

/**
 * All data arrives already loaded, and each callback is passed down unchanged to the section for
 * the current destination. The same delete, sold, price and edit callbacks therefore serve Sold,
 * Catalogue and MyListings alike.
 */
@Composable
fun ProfileListSheet(
    destination: ProfileListDestination,
    remoteProfile: RemoteProfileData,
    catalogProducts: List<Product>,
    marketplaceListings: List<Product>,
    catalogStatusById: Map<String, String>,
    followersDisplay: List<FollowerDisplayRow>,
    followingDisplay: List<FollowerDisplayRow>,
    wishlistDisplay: List<String>,
    hiddenItemsDisplay: List<String>,
    wishlistProducts: List<Product>,
    hiddenProducts: List<Product>,
    blockedDisplayRows: List<BlockedDisplayRow>,
    onAddArticle: () -> Unit,
    onDeleteCatalogProduct: (String) -> Unit,
    onMarkListingSold: (Product) -> Unit,
    onMarkListingOutOfStock: (String) -> Unit,
    onUpdateListingPrice: (Product) -> Unit,
    onEditListing: (Product) -> Unit,
    onFollowerClick: (String) -> Unit,
    onOpenProduct: (Product) -> Unit,
    onRemoveWishlistProduct: (String) -> Unit,
    onUnhideProduct: (String) -> Unit,
    onRemoveFollower: (String) -> Unit,
    onRemoveFollowing: (String) -> Unit,
    onBlockFollower: (String) -> Unit,
    onUnblockUser: (String) -> Unit,
    onUpdateStatus: (String, String) -> Unit,
    localizationManager: LocalizationManager
) {
    // Read here because a CompositionLocal can only be read during composition. The share lambdas
    // below run later from a click, so they capture this value instead of reading it themselves.
    val context = LocalContext.current
    // A product counts as sold if its (overridden) status is "sold" or the profile lists it among sold items
    val soldProducts = remember(remoteProfile.soldItems, catalogProducts, marketplaceListings, catalogStatusById) {
        // A set makes the per-product membership test below constant time.
        val soldIds = remoteProfile.soldItems.toSet()
        (marketplaceListings + catalogProducts)
            .distinctBy { it.id }
            .filter { (catalogStatusById[it.id] ?: it.status).lowercase() == "sold" || it.id in soldIds }
            .sortedByDescending { it.createdAt.time }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The header is always the first item and the footer (below) is always the last. Even an
        // empty section therefore shows three items: header, empty label, footer.
        item { ProfileListHeader(destination) }
        // Any destination without a branch here falls to the else branch and adds nothing between
        // header and footer.
        when (destination) {
            ProfileListDestination.Sold -> productListItems(
                products = soldProducts,
                catalogStatusById = catalogStatusById,
                emptyLabel = "Aucun article vendu",
                onShare = { shareProductOnWhatsApp(context, it) },
                onDelete = onDeleteCatalogProduct,
                onMarkSold = onMarkListingSold,
                onMarkOutOfStock = onMarkListingOutOfStock,
                onUpdatePrice = onUpdateListingPrice,
                onEdit = onEditListing,
                onUpdateStatus = onUpdateStatus,
                onOpenProduct = onOpenProduct,
                localizationManager = localizationManager
            )
            // Followers and Following share one row builder. Only the remove callback differs;
            // blocking uses the same callback for both.
            ProfileListDestination.Followers -> followerListItems(
                items = followersDisplay,
                onFollowerClick = onFollowerClick,
                onRemoveFollower = onRemoveFollower,
                onBlockFollower = onBlockFollower,
                emptyLabel = "Aucun follower"
            )
            ProfileListDestination.Following -> followerListItems(
                items = followingDisplay,
                onFollowerClick = onFollowerClick,
                onRemoveFollower = onRemoveFollowing,
                onBlockFollower = onBlockFollower,
                emptyLabel = "Aucun abonnement"
            )
            // Wishlist and Hidden share one builder, where resolved Product objects take
            // precedence over the plain string entries.
            ProfileListDestination.Wishlist -> savedProductListItems(
                products = wishlistProducts,
                fallbackItems = wishlistDisplay,
                emptyLabel = "Aucun souhait enregistre",
                removeLabel = "Retirer",
                onOpen = onOpenProduct,
                onRemove = onRemoveWishlistProduct
            )
            ProfileListDestination.Hidden -> savedProductListItems(
                products = hiddenProducts,
                fallbackItems = hiddenItemsDisplay,
                emptyLabel = "Aucun article masqué",
                removeLabel = "Réafficher",
                onOpen = onOpenProduct,
                onRemove = onUnhideProduct
            )
            // Sales history is shown as raw strings from the remote profile, one card per line.
            ProfileListDestination.History -> stringListItems(remoteProfile.salesHistory, "Aucun historique disponible")
            ProfileListDestination.Catalogue -> {
                item { ProfileListCatalogHeader() }
                // With an empty catalogue only the add-article prompt appears; the product list
                // and its own empty label are reached only when there is at least one product.
                if (catalogProducts.isEmpty()) {
                    item {
                        ProfileListCatalogEmptyAction(onAddArticle)
                    }
                } else {
                    item {
                        ProfileListCatalogAction(onAddArticle)
                    }
                    productListItems(
                        products = catalogProducts,
                        catalogStatusById = catalogStatusById,
                        emptyLabel = "Vitrine vide",
                        onShare = { shareProductOnWhatsApp(context, it) },
                        onDelete = onDeleteCatalogProduct,
                        onMarkSold = onMarkListingSold,
                        onMarkOutOfStock = onMarkListingOutOfStock,
                        onUpdatePrice = onUpdateListingPrice,
                        onEdit = onEditListing,
                        onUpdateStatus = onUpdateStatus,
                        onOpenProduct = onOpenProduct,
                        localizationManager = localizationManager
                    )
                }
            }
            // Marketplace listings are shown in the order given, unlike the Sold list, which is
            // sorted here.
            ProfileListDestination.MyListings -> productListItems(
                products = marketplaceListings,
                catalogStatusById = catalogStatusById,
                emptyLabel = "Aucune annonce en ligne",
                onShare = { shareProductOnWhatsApp(context, it) },
                onDelete = onDeleteCatalogProduct,
                onMarkSold = onMarkListingSold,
                onMarkOutOfStock = onMarkListingOutOfStock,
                onUpdatePrice = onUpdateListingPrice,
                onEdit = onEditListing,
                onUpdateStatus = onUpdateStatus,
                onOpenProduct = onOpenProduct,
                localizationManager = localizationManager
            )
            ProfileListDestination.Blocked -> blockedListItems(
                items = blockedDisplayRows,
                onUnblock = onUnblockUser,
                emptyLabel = "Aucune personne bloquee"
            )
            else -> Unit
        }
        item { ProfileListFooter() }
    }
}

/**
 * Emits one card per product, keyed by product id. Compose rejects duplicate keys in a LazyColumn,
 * so each list passed in must hold distinct ids. The Sold list is deduplicated above; the others
 * come as the caller built them.
 */
private fun LazyListScope.productListItems(
    products: List<Product>,
    catalogStatusById: Map<String, String>,
    emptyLabel: String,
    onShare: (Product) -> Unit,
    onDelete: (String) -> Unit,
    onMarkSold: (Product) -> Unit,
    onMarkOutOfStock: (String) -> Unit,
    onUpdatePrice: (Product) -> Unit,
    onEdit: (Product) -> Unit,
    onUpdateStatus: (String, String) -> Unit,
    onOpenProduct: (Product) -> Unit,
    localizationManager: LocalizationManager
) {
    if (products.isEmpty()) {
        item {
            Text(
                text = emptyLabel,
                modifier = Modifier.padding(vertical = 20.dp),
                color = Color.Gray
            )
        }
    } else {
        // Keying by id keeps each card's remembered state attached to its product when the list
        // reorders or items are removed.
        items(products.size, key = { products[it].id }) { index ->
            val product = products[index]
            // The override map wins, and ids without an entry show the product's own status, as in
            // the sold filter above.
            val status = (catalogStatusById[product.id] ?: product.status).lowercase()
            // The whole card is the tap target for opening the product; the actions inside it come
            // from ProductListItemContent.
            Surface(
                onClick = { onOpenProduct(product) },
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 1.dp,
                shadowElevation = 2.dp
            ) {
                // Receives the status already resolved and lowercased. The call's return value is
                // invoked at once inside the Surface.
                ProductListItemContent(
                    product = product,
                    rawStatus = status,
                    onShare = onShare,
                    onEdit = onEdit,
                    onUpdatePrice = onUpdatePrice,
                    localizationManager = localizationManager,
                    onUpdateStatus = onUpdateStatus,
                    onMarkSold = onMarkSold,
                    onDelete = onDelete
                )()
            }
        }
    }
}

/**
 * Used for sales history and as the string fallback for saved products.
 */
private fun LazyListScope.stringListItems(items: List<String>, emptyLabel: String) {
    if (items.isEmpty()) {
        item {
            Text(
                text = emptyLabel,
                modifier = Modifier.padding(vertical = 20.dp),
                color = Color.Gray
            )
        }
    } else {
        // Keyed by position: the same string may stand twice, such as two identical sale lines.
        items(items.size) { index ->
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surface
            ) {
                StringItemContent(items[index])
            }
        }
    }
}

private fun productDeepLink(productId: String): String = "lanvato://product/$productId"

/**
 * The message has three lines: title, price with currency, deep link. toInt drops any fraction, so
 * a price of 1500.75 in EUR reads "1500 EUR".
 */
private fun productShareMessage(product: Product): String =
    "Regarde cet article sur LanvaTo : ${product.title}\n${product.price.toInt()} ${product.currency}\n${productDeepLink(product.id)}"

/**
 * Two intents carry the same text payload. One is pinned to WhatsApp and the other is open to any
 * app that accepts plain text.
 */
internal fun shareProductOnWhatsApp(context: Context, product: Product) {
    val message = productShareMessage(product)
    val whatsapp = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, message)
        // Restricting the package means only WhatsApp can receive this intent.
        setPackage("com.whatsapp")
    }
    val fallback = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, message)
    }
    // If an installed activity resolves the WhatsApp intent it opens directly; otherwise the user
    // picks an app from a chooser titled "Partager l'article".
    val intent = if (whatsapp.resolveActivity(context.packageManager) != null) whatsapp else Intent.createChooser(fallback, "Partager l'article")
    context.startActivity(intent)
}

/**
 * Has three outcomes. Resolved products become keyed cards. With no products but some strings, the
 * strings are shown through stringListItems. With both empty, only the empty label is shown.
 */
private fun LazyListScope.savedProductListItems(
    products: List<Product>,
    fallbackItems: List<String>,
    emptyLabel: String,
    removeLabel: String,
    onOpen: (Product) -> Unit,
    onRemove: (String) -> Unit
) {
    if (products.isEmpty()) {
        if (fallbackItems.isEmpty()) {
            item {
                Text(
                    text = emptyLabel,
                    modifier = Modifier.padding(vertical = 20.dp),
                    color = Color.Gray
                )
            }
        } else {
            // fallbackItems is non-empty on this path, so the empty label passed along is not
            // displayed.
            stringListItems(fallbackItems, emptyLabel)
        }
    } else {
        // Keyed by product id. The remove callback takes an id string, and SavedProductContent
        // receives it together with the product.
        items(products.size, key = { products[it].id }) { index ->
            val product = products[index]
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surface
            ) {
                SavedProductContent(
                    onOpen = onOpen,
                    product = product,
                    onRemove = onRemove,
                    removeLabel = removeLabel
                )
            }
        }
    }
}

/**
 * Keyed by userId, so a user may appear only once per list. Each row gets callbacks already bound
 * to its user.
 */
private fun LazyListScope.followerListItems(
    items: List<FollowerDisplayRow>,
    onFollowerClick: (String) -> Unit,
    onRemoveFollower: (String) -> Unit,
    onBlockFollower: (String) -> Unit,
    emptyLabel: String
) {
    if (items.isEmpty()) {
        item {
            Text(
                text = emptyLabel,
                modifier = Modifier.padding(vertical = 20.dp),
                color = Color.Gray
            )
        }
    } else {
        items(items.size, key = { items[it].userId }) { index ->
            val row = items[index]
            // The callbacks capture row.userId here, so the row composable only deals in no-argument
            // actions.
            FollowerListRow(
                row = row,
                onOpenProfile = { onFollowerClick(row.userId) },
                onRemove = { onRemoveFollower(row.userId) },
                onBlock = { onBlockFollower(row.userId) }
            )
        }
    }
}

/**
 * Follows the same empty-or-keyed pattern as the follower list. Here the id-taking unblock
 * callback is passed straight to BlockedRowContent rather than being bound per row.
 */
private fun LazyListScope.blockedListItems(
    items: List<BlockedDisplayRow>,
    onUnblock: (String) -> Unit,
    emptyLabel: String
) {
    if (items.isEmpty()) {
        item {
            Text(text = emptyLabel, modifier = Modifier.padding(vertical = 20.dp), color = Color.Gray)
        }
    } else {
        items(items.size, key = { items[it].userId }) { index ->
            val row = items[index]
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = MaterialTheme.colorScheme.surface
            ) {
                BlockedRowContent(row, onUnblock)
            }
        }
    }
}

/**
 * One follower card. Tapping anywhere on the row opens the profile, and a trailing menu offers
 * remove and block.
 */
@Composable
private fun FollowerListRow(
    row: FollowerDisplayRow,
    onOpenProfile: () -> Unit,
    onRemove: () -> Unit,
    onBlock: () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onOpenProfile)
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.secondary.copy(alpha = 0.1f)),
                contentAlignment = Alignment.Center
            ) {
                // The avatar shows the first letter of the name, uppercased. take(1) on an empty
                // name yields "", so the circle is simply blank instead of throwing as first()
                // would.
                Text(
                    text = row.displayName.take(1).uppercase(),
                    color = MaterialTheme.colorScheme.secondary,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // weight(1f) gives the name column all leftover width, pushing the menu button to the
            // row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = row.displayName, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
                Text(text = "Membre LanvaTo", color = Color.Gray, fontSize = 12.sp)
            }
            // Remembered per row; because the row is keyed by userId, an open menu stays with the
            // same user if the list reorders.
            var menuExpanded by remember { mutableStateOf(false) }
            // The Box anchors the DropdownMenu to the icon button rather than to the whole row.
            Box {
                // The button consumes its own tap, so opening the menu does not also fire the
                // row's onOpenProfile click.
                IconButton(onClick = { menuExpanded = true }) {
                    MoreOptionsIcon()
                }
                DropdownMenu(
                    expanded = menuExpanded,
                    onDismissRequest = { menuExpanded = false }
                ) {
                    // onDismiss lets a menu entry close the menu after it acts; onRemove and
                    // onBlock are already bound to this row's user.
                    FollowerRowMenu(
                        onRemove = onRemove,
                        onBlock = onBlock,
                        onDismiss = { menuExpanded = false }
                    )
                }
            }
        }
    }
}
