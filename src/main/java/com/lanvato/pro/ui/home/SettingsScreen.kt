package com.lanvato.pro.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.lanvato.pro.managers.AppSettingsManager
import com.lanvato.pro.managers.AuthManager
import com.lanvato.pro.managers.BlockedSellerManager
import com.lanvato.pro.managers.FollowManager
import com.lanvato.pro.managers.ProductCatalogManager
import com.lanvato.pro.managers.ProductCommentManager
import com.lanvato.pro.managers.ProductReportManager
import com.lanvato.pro.managers.WishlistManager
import com.lanvato.pro.models.Product
import com.lanvato.pro.models.SellerPublicProfile
import com.lanvato.pro.stores.CatalogStatusStore
import com.lanvato.pro.stores.FollowerStore
import com.lanvato.pro.stores.ProfileStore
import com.lanvato.pro.stores.SellerProfileStore

// Compose state of the settings screen: language, theme, user, profile data,
// product lists, editor flags and drafts.

@Composable
internal fun SettingsScreen(
    onBack: () -> Unit,
    onOpenFaq: () -> Unit,
    onOpenPrivacy: () -> Unit,
    onOpenBlockedSellers: () -> Unit,
    onOpenProfile: (String) -> Unit,
    onOpenMarketplace: () -> Unit,
    onOpenCategory: (String) -> Unit,
    onAddProduct: () -> Unit
) {
    // collectAsState recomposes this screen on every emission from these flows, so each one added
    // here widens what triggers recomposition.
    val currentLanguage by AppSettingsManager.language.collectAsState()
    val currentTheme by AppSettingsManager.theme.collectAsState()
    val isVisitorMode by AppSettingsManager.isVisitorMode.collectAsState()
    val currentUser by AuthManager.user.collectAsState()
    val remoteProfile by ProfileStore.remoteProfile.collectAsState()
    // Recomputes only when a Compose snapshot state read inside products changes; if products is a
    // plain field, the value stays fixed for the life of this composition.
    val catalogProducts by remember { derivedStateOf { ProductCatalogManager.products } }
    // The lambda captures currentUser, but remember has no key, so a later user change does not
    // rebuild this derived state with the new uid.
    val marketplaceListings by remember { derivedStateOf { ProductCatalogManager.marketplaceListings(currentUser?.uid) } }
    val catalogStatusById by CatalogStatusStore.statusById.collectAsState()
    val followersDisplay by FollowerStore.followersDisplay.collectAsState()
    val followingDisplay by FollowerStore.followingDisplay.collectAsState()
    val wishlistDisplay by WishlistManager.displayItems.collectAsState()
    val hiddenItemsDisplay by ProductReportManager.hiddenItemsDisplay.collectAsState()
    val wishlistProducts by WishlistManager.products.collectAsState()
    val hiddenProducts by ProductReportManager.hiddenProducts.collectAsState()
    val blockedDisplayRows by BlockedSellerManager.displayRows.collectAsState()
    // Drafts start empty and survive recomposition only; they are lost when the screen leaves
    // composition or on configuration change.
    var nicknameDraft by remember { mutableStateOf("") }
    var showNicknameEditor by remember { mutableStateOf(false) }
    var showIdentityEditor by remember { mutableStateOf(false) }
    var showPublicIdEditor by remember { mutableStateOf(false) }
    // Null means no profile list is open; a non-null value selects which list to show.
    var activeList by remember { mutableStateOf<ProfileListDestination?>(null) }
    // Null means the price editor is closed; priceEditDraft holds the unparsed text typed for this
    // product.
    var priceEditProduct by remember { mutableStateOf<Product?>(null) }
    var priceEditDraft by remember { mutableStateOf("") }
    var followerProfilePreview by remember { mutableStateOf<SellerPublicProfile?>(null) }
    var savedProductPreview by remember { mutableStateOf<Product?>(null) }
    val comments by ProductCommentManager.comments.collectAsState()
    val wishlistIds by WishlistManager.wishlistIds.collectAsState()
    val followingIds by FollowManager.followingIds.collectAsState()
    // Starts null until a seller uid is resolved.
    var resolvedSellerUid by remember { mutableStateOf<String?>(null) }
    // Begins with the store's default profile so the screen has a value before any load.
    var sellerProfile by remember { mutableStateOf(SellerProfileStore.defaultProfile()) }
    var fullNameDraft by remember { mutableStateOf("") }
    var phoneDraft by remember { mutableStateOf("") }
    var countryDraft by remember { mutableStateOf("") }
    var addressDraft by remember { mutableStateOf("") }
}
