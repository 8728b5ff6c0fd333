/*
 * Small stateless composables for the profile's lists. They cover headers and footers, rows for
 * saved products and blocked users, menu icons, follower and listing menus, a status label and the
 * seller profile header. Each one draws the values it is given and reports taps only through its
 * callbacks. The two menus close themselves by calling their dismiss or chosen callback before
 * running the action. productStatusKey is the single mapping from a raw status to its text key,
 * shared by StatusLabel and the listing detail.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.models.Product
import com.lanvato.pro.stores.BlockedDisplayRow
import java.text.SimpleDateFormat
import java.util.Locale
import androidx.compose.ui.layout.ContentScale

/**
 * Shows the destination's own title as the list heading.
 */
@Composable
internal fun ProfileListHeader(destination: ProfileListDestination) {
    Text(destination.title, fontWeight = FontWeight.Bold, fontSize = 20.sp, modifier = Modifier.padding(vertical = 12.dp))
}

@Composable
internal fun ProfileListCatalogHeader() {
    Text("Les articles de votre vitrine restent sur votre profil, hors du fil Découvrir.", color = Color.Gray, fontSize = 13.sp)
}

@Composable
internal fun ProfileListCatalogEmptyAction(onAddArticle: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth().padding(vertical = 20.dp)) {
        Text("Vitrine vide", color = Color.Gray)
        Button(onClick = onAddArticle) { Text("Ajouter un article") }
    }
}

@Composable
internal fun ProfileListCatalogAction(onAddArticle: () -> Unit) {
    OutlinedButton(onClick = onAddArticle, modifier = Modifier.fillMaxWidth()) { Text("Ajouter un article") }
}

@Composable
internal fun ProfileListFooter() {
    Spacer(Modifier.height(24.dp))
}

@Composable
internal fun StringItemContent(text: String) {
    Text(text, modifier = Modifier.fillMaxWidth().padding(12.dp))
}

@Composable
internal fun SavedProductContent(onOpen: (Product) -> Unit, product: Product, onRemove: (String) -> Unit, removeLabel: String) {
    // The whole row opens the product, while the remove button sends only the product's id.
    Row(Modifier.fillMaxWidth().clickable { onOpen(product) }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(product.title, fontWeight = FontWeight.SemiBold)
            // Truncates the price to a whole number before the currency.
            Text("${product.price.toInt()} ${product.currency}", color = Color.Gray, fontSize = 12.sp)
        }
        TextButton(onClick = { onRemove(product.id) }) { Text(removeLabel) }
    }
}

@Composable
internal fun BlockedRowContent(row: BlockedDisplayRow, onUnblock: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(row.displayName, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        // The row shows displayName but unblocks by userId.
        TextButton(onClick = { onUnblock(row.userId) }) { Text(LocalizationManager.instance.localized("chat.unblock")) }
    }
}

/**
 * Both icons draw the same vertical dots; MenuIcon uses a localized description instead of the
 * fixed "Options".
 */
@Composable
internal fun MoreOptionsIcon() = Icon(Icons.Filled.MoreVert, contentDescription = "Options")

@Composable
internal fun MenuIcon() = Icon(Icons.Filled.MoreVert, contentDescription = LocalizationManager.instance.localized("chat.actions"))

@Composable
internal fun FollowerRowMenu(onRemove: () -> Unit, onBlock: () -> Unit, onDismiss: () -> Unit) {
    // onDismiss runs before the action, so the menu is already closed if the action opens
    // something else.
    DropdownMenuItem(text = { Text("Retirer") }, onClick = { onDismiss(); onRemove() })
    DropdownMenuItem(text = { Text("Bloquer") }, onClick = { onDismiss(); onBlock() })
}

/** The actions on one of the owner's listings: share, edit, price, status, sold, delete. */
@Composable
internal fun ProductMenuContent(
    rawStatus: String,
    onShare: (Product) -> Unit,
    product: Product,
    menuExpanded: Boolean,
    onEdit: (Product) -> Unit,
    onUpdatePrice: (Product) -> Unit,
    localizationManager: LocalizationManager,
    onUpdateStatus: (String, String) -> Unit,
    onMarkSold: (Product) -> Unit,
    onDelete: (String) -> Unit,
    onChosen: () -> Unit
) {
    // Choosing an action closes the menu first.
    fun choose(action: () -> Unit): () -> Unit = { onChosen(); action() }
    DropdownMenuItem(text = { Text("Partager") }, onClick = choose { onShare(product) })
    DropdownMenuItem(text = { Text("Modifier") }, onClick = choose { onEdit(product) })
    DropdownMenuItem(text = { Text(localizationManager.localized("product.edit_price")) }, onClick = choose { onUpdatePrice(product) })
    // An active listing can be marked sold or out of stock. Any other status, sold included,
    // offers only reactivation, which writes "active".
    if (rawStatus == "active") {
        DropdownMenuItem(text = { Text("Marquer vendu") }, onClick = choose { onMarkSold(product) })
        DropdownMenuItem(text = { Text(localizationManager.localized("product.status.out_of_stock")) }, onClick = choose { onUpdateStatus(product.id, "out_of_stock") })
    } else {
        DropdownMenuItem(text = { Text(localizationManager.localized("product.action.reactivate")) }, onClick = choose { onUpdateStatus(product.id, "active") })
    }
    // Delete hands only the listing id to onDelete.
    DropdownMenuItem(text = { Text(localizationManager.localized("search.delete")) }, onClick = choose { onDelete(product.id) })
}

/** The text key of a listing's status; any status but sold and out of stock reads as active. */
internal fun productStatusKey(rawStatus: String) = when (rawStatus) {
    "sold" -> "product.status.sold"
    "out_of_stock" -> "product.status.out_of_stock"
    else -> "product.status.active"
}

@Composable
internal fun StatusLabel(rawStatus: String) {
    val label = LocalizationManager.instance.localized(productStatusKey(rawStatus))
    // Only sold and out_of_stock show in red. Anything else, unknown values included, shows in
    // green, as productStatusKey reads them as active.
    val unavailable = rawStatus == "sold" || rawStatus == "out_of_stock"
    Text(label, color = if (unavailable) Color(0xFFB91C1C) else Color(0xFF15803D), fontSize = 12.sp, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp))
}

/** The profile's header: cover and avatar (tap to change), nickname, public id, badge, counts. */
@Composable
internal fun SellerProfileHeader(
    presentation: SellerProfilePresentation,
    onChangeCover: () -> Unit,
    onChangeAvatar: () -> Unit,
    onEditNickname: () -> Unit,
    onEditPublicId: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Coil loads the cover from its URL. The light grey background shows wherever no image is
        // drawn, such as while loading or when the URL is null.
        coil.compose.AsyncImage(
            model = presentation.coverUrl,
            contentDescription = "Couverture",
            modifier = Modifier.fillMaxWidth().height(120.dp).background(Color.LightGray).clickable(onClick = onChangeCover),
            contentScale = ContentScale.Crop
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Padding comes before size and clip, so the 72 dp circle keeps a 12 dp gap to its
            // right, and the whole circle is the tap target for a new avatar.
            coil.compose.AsyncImage(
                model = presentation.photoUrl,
                contentDescription = "Photo de profil",
                modifier = Modifier.padding(end = 12.dp).size(72.dp).clip(CircleShape).background(Color.Gray).clickable(onClick = onChangeAvatar),
                contentScale = ContentScale.Crop
            )
            Column(Modifier.weight(1f)) {
                Text(presentation.nickname, fontWeight = FontWeight.Bold, fontSize = 20.sp)
                Text(presentation.fullName, fontSize = 13.sp)
                // A missing public id leaves the line empty; "abc" shows as "@abc".
                Text(presentation.publicId?.let { "@$it" } ?: "", color = Color.Gray)
                Text(presentation.badgeTitle, color = presentation.badgeColor, fontSize = 12.sp)
            }
        }
        Text("${presentation.followerCount} abonnés · ${presentation.followingCount} abonnements · ${presentation.totalSales} ventes · ${presentation.wishlistCount} souhaits", fontSize = 13.sp)
        // The score is formatted to one decimal, e.g. 4.25 gives "4.3". The join date shows as the
        // French month name and year.
        Text(
            String.format(Locale.FRENCH, "Crédibilité %.1f/5 · Membre depuis %s", presentation.credibilityScore, SimpleDateFormat("MMMM yyyy", Locale.FRENCH).format(presentation.joinedAt)),
            fontSize = 12.sp, color = Color.Gray
        )
        // An id still taken from the e-mail can be replaced at once; the wait counts from a chosen id.
        val canEditPublicId = presentation.canEditPublicId || presentation.publicIdComesFromEmail
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onEditNickname, enabled = presentation.canEditNickname) { Text("Modifier le pseudo") }
            TextButton(onClick = onEditPublicId, enabled = canEditPublicId) { Text("Modifier l'ID public") }
        }
        // Each hint shows only when the matching edit button is disabled.
        if (!presentation.canEditNickname) Text(presentation.nicknameEditHint, fontSize = 11.sp, color = Color.Gray)
        if (!canEditPublicId) Text(presentation.publicIdEditHint, fontSize = 11.sp, color = Color.Gray)
    }
}
