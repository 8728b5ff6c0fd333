/*
 * Builds the home screen from view-model flows and local mutable states. These are handed as State
 * objects to HomeScreenPageContent, which draws each pager page. The sheets and dialogs composed
 * after the Scaffold are driven by those same states, so setting selectedProduct,
 * selectedSellerProfile, fullscreenProduct or a show flag from any page opens the matching
 * overlay. Tab and pager stay in step through selectedTab in both directions. The distance helpers
 * sort, filter and label listings by how far they are from the user's last known position.
 */
package com.lanvato.pro.ui.home

import android.location.Location
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.android.gms.location.LocationServices
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.models.Product
import com.lanvato.pro.models.ProductCategories
import com.lanvato.pro.models.SellerPublicProfile
import com.lanvato.pro.viewmodels.HomeViewModel
import java.util.Locale
import kotlinx.coroutines.tasks.await

/**
 * Home: the Découvrir and À la une tabs over a two-page pager. A tap on a listing selects it, and a
 * deep link (product or seller) selects what it names once it is loaded, then is consumed.
 * [onMessageSeller] and [onEditListing] are handed on to the product sheet.
 */
@Composable
fun HomeScreen(
    localizationManager: LocalizationManager,
    sessionManager: SessionManager,
    onMessageSeller: (String) -> Unit,
    onEditListing: (Product) -> Unit,
    onCategorySelected: (String) -> Unit,
    deepLinkProduct: String?,
    deepLinkCommentProductId: String?,
    onDeepLinkConsumed: (String?) -> Unit,
    deepLinkSellerId: String?,
    onDeepLinkSellerConsumed: (String?) -> Unit
) {
    val viewModel: HomeViewModel = viewModel()
    val context = LocalContext.current
    val isVisitorMode = sessionManager.isVisitorMode.collectAsState()
    // Flows are kept as States rather than unwrapped, so the page content reads their current
    // values when it draws.
    val discover = viewModel.discoverProducts.collectAsState()
    val sponsored = viewModel.sponsoredProducts.collectAsState()
    val isLoading = viewModel.isLoading.collectAsState()
    val wishlistIds = viewModel.wishlistIds.collectAsState()
    val certifiedSellers = viewModel.certifiedSellers.collectAsState()
    val suggestedSellers = viewModel.suggestedSellers.collectAsState()
    val categoryCounts = viewModel.categoryCounts.collectAsState()
    val aLaUne = viewModel.aLaUneProducts.collectAsState()
    val comments = viewModel.comments.collectAsState()
    // Stays null until the last known fix arrives, and stays null for good if there is none.
    val userLocation = remember { mutableStateOf<Location?>(null) }
    val showLoginDialog = remember { mutableStateOf(false) }
    val selectedProduct = remember { mutableStateOf<Product?>(null) }
    val showAllCategories = remember { mutableStateOf(false) }
    val showAllSuggestedSellers = remember { mutableStateOf(false) }
    val selectedSellerProfile = remember { mutableStateOf<SellerPublicProfile?>(null) }
    val fullscreenProduct = remember { mutableStateOf<Product?>(null) }
    // 0 means no radius limit, which is the same convention as in DecouvrirTabContent.
    val selectedRadiusKm = remember { mutableStateOf(0f) }
    // 0 is Découvrir and 1 is À la une, in the same order as the tab titles below.
    val selectedTab = remember { mutableStateOf(0) }
    val pagerState = rememberPagerState(pageCount = PagerPageCount)
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on Unit, so the fix is read once per entry into composition and not refreshed
    // afterwards.
    LaunchedEffect(Unit) {
        // Without the location permission or a last known fix there is no distance to show.
        userLocation.value = runCatching { LocationServices.getFusedLocationProviderClient(context).lastLocation.await() }.getOrNull()
    }
    LaunchedEffect(deepLinkProduct, deepLinkCommentProductId) {
        // A product link takes precedence over a comment link. With neither present, nothing
        // loads.
        val target = deepLinkProduct ?: deepLinkCommentProductId ?: return@LaunchedEffect
        // The selector holds the target id, the selection state and the consume callback for when
        // the product has loaded.
        viewModel.loadProductById(target, DeepLinkProductSelector(target, selectedProduct, onDeepLinkConsumed))
    }
    LaunchedEffect(deepLinkSellerId) {
        val target = deepLinkSellerId ?: return@LaunchedEffect
        viewModel.loadSellerProfile(target, DeepLinkSellerSelector(target, selectedSellerProfile, onDeepLinkSellerConsumed))
    }
    // A tab tap changes selectedTab, and this effect then animates the pager to the matching page.
    LaunchedEffect(selectedTab.value) {
        if (selectedTab.value == 0) AnimateToFirstPageAction(scope, pagerState)() else AnimateToSecondPageAction(scope, pagerState)()
    }
    // A swipe writes the new page back into selectedTab. That restarts the effect above, which
    // then animates to the page already on screen.
    LaunchedEffect(pagerState.currentPage) { selectedTab.value = pagerState.currentPage }
    val actionError by viewModel.actionError.collectAsState()
    // showSnackbar suspends until the snackbar is dismissed or times out, so the error is cleared
    // only after that. While a product is selected, the error is left in the view model.
    LaunchedEffect(actionError) {
        // While the product sheet covers the snackbar, the sheet shows the error itself.
        if (selectedProduct.value == null) actionError?.let { snackbarHostState.showSnackbar(it); viewModel.clearActionError() }
    }

    val location = userLocation.value
    // Nearest first. A listing with no known distance sorts last through Float.MAX_VALUE, and
    // sortedBy is stable, so ties keep their feed order. For example, 1200 m, unknown and 300 m
    // become 300, 1200, unknown. With no fix, the feed order is kept as is.
    val sortedDiscover = if (location == null) discover.value
    else discover.value.sortedBy { distanceMeters(it, location) ?: Float.MAX_VALUE }
    val page = HomeScreenPageContent(
        localizationManager, sessionManager, sortedDiscover, isVisitorMode, onCategorySelected, sponsored, isLoading,
        userLocation, wishlistIds, certifiedSellers, suggestedSellers, categoryCounts, viewModel, showLoginDialog,
        selectedProduct, scope, snackbarHostState, showAllCategories, showAllSuggestedSellers, selectedSellerProfile,
        fullscreenProduct, selectedRadiusKm, aLaUne, comments
    )
    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            val tabs = listOf(localizationManager.localized("home.discover"), localizationManager.localized("home.following"))
            TabRow(selectedTabIndex = selectedTab.value, indicator = { TabIndicatorContent(selectedTab)(it) }, tabs = { TabsContent(tabs, selectedTab)() })
            // The page object is rebuilt on every recomposition and draws whichever index the
            // pager asks for.
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { index -> page(this, index) }
        }
    }

    val followingIds by viewModel.followingIds.collectAsState()
    // Each exit clears the selection before calling on, so the sheet is not left open behind the
    // next screen. Opening the seller swaps the product sheet for the seller sheet.
    selectedProduct.value?.let { product ->
        ProductDetailHost(
            product, sessionManager, asSheet = true,
            onClose = { selectedProduct.value = null },
            onMessageSeller = { selectedProduct.value = null; onMessageSeller(it) },
            onOpenSeller = { selectedProduct.value = null; selectedSellerProfile.value = it },
            onEditListing = { selectedProduct.value = null; onEditListing(it) }
        )
    }
    selectedSellerProfile.value?.let { seller ->
        val following = seller.id in followingIds
        SellerPublicProfileSheet(
            seller, following, null, wishlistIds.value, sessionManager,
            onDismiss = { selectedSellerProfile.value = null },
            onFollow = { viewModel.followOrUnfollowSeller(seller.id, following) },
            onDiscuss = { viewModel.startDiscussion(seller.id) { selectedSellerProfile.value = null; onMessageSeller(seller.id) } },
            onOpenProduct = { selectedSellerProfile.value = null; selectedProduct.value = it },
            onToggleWishlist = WishlistToggleHandler(viewModel, isVisitorMode, showLoginDialog, scope, snackbarHostState),
            isVisitorMode = isVisitorMode.value
        )
    }
    // A product without images opens nothing, even though fullscreenProduct stays set.
    fullscreenProduct.value?.takeIf { it.imageUrls.isNotEmpty() }?.let { product ->
        Dialog(onDismissRequest = { fullscreenProduct.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
            // Keyed on the product id, so a different product gets a fresh page object.
            val page = remember(product.id) { ProductDetailSheetPagerPage(product) }
            HorizontalPager(state = rememberPagerState(pageCount = { product.imageUrls.size }), modifier = Modifier.fillMaxSize()) { index ->
                page.invoke(this, index)
            }
        }
    }
    // Signing out is the way out of visitor mode to the sign-in screen, as in VisitorTabPrompt.
    if (showLoginDialog.value) {
        AlertDialog(
            onDismissRequest = { showLoginDialog.value = false },
            title = { Text(localizationManager.localized("visitor.following_title")) },
            text = { Text(localizationManager.localized("visitor.following_desc")) },
            confirmButton = {
                TextButton(onClick = { showLoginDialog.value = false; sessionManager.signOut() }) {
                    Text(localizationManager.localized("settings.signin"))
                }
            },
            dismissButton = { TextButton(onClick = { showLoginDialog.value = false }) { Text("Plus tard") } }
        )
    }
    if (showAllCategories.value) {
        AlertDialog(
            onDismissRequest = { showAllCategories.value = false },
            title = { Text("Catégories") },
            text = {
                LazyColumn {
                    // Unlike the Découvrir carousel, this lists every descriptor, including those
                    // with a zero or missing count, which show as 0.
                    items(ProductCategories.DESCRIPTORS.size) { index ->
                        val label = ProductCategories.DESCRIPTORS[index].label
                        Text(
                            "${viewModel.localizeCategoryName(label)} (${categoryCounts.value[label] ?: 0})",
                            Modifier.padding(vertical = 8.dp).clickable { showAllCategories.value = false; onCategorySelected(label) }
                        )
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showAllCategories.value = false }) { Text(localizationManager.localized("common.close")) } }
        )
    }
    if (showAllSuggestedSellers.value) {
        AlertDialog(
            onDismissRequest = { showAllSuggestedSellers.value = false },
            title = { Text("Suggestions de boutiques") },
            text = {
                LazyColumn {
                    // Reads the sellers' current value, so the list follows updates while the
                    // dialog is open.
                    items(suggestedSellers.value.size) { index ->
                        val seller = suggestedSellers.value[index]
                        Text(
                            seller.nickname.ifEmpty { seller.fullName },
                            Modifier.padding(vertical = 8.dp).clickable {
                                showAllSuggestedSellers.value = false
                                // The click object is built and invoked at once, with a setter
                                // that opens the seller sheet. The dialog has already been closed
                                // by the line above.
                                SuggestionsBoutiqueClick({ selectedSellerProfile.value = it }, seller)()
                            }
                        )
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showAllSuggestedSellers.value = false }) { Text(localizationManager.localized("common.close")) } }
        )
    }
}

/** What a visitor sees in place of the Découvrir feed: why to sign in, and the way to do it. */
@Composable
fun VisitorTabPrompt(localizationManager: LocalizationManager, sessionManager: SessionManager) {
    // Centred prompt; its only action is the sign-in button.
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(localizationManager.localized("home.visitor_mode"), color = MaterialTheme.colorScheme.secondary)
        Spacer(Modifier.height(8.dp))
        Text(localizationManager.localized("visitor.following_title"), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(localizationManager.localized("visitor.following_desc"), textAlign = TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        // Leaving visitor mode goes back to the sign-in screen.
        Button(onClick = { sessionManager.signOut() }) { Text(localizationManager.localized("settings.signin")) }
    }
}

/** Meters from the user to the listing, or null when either position is unknown. */
internal fun distanceMeters(product: Product, userLocation: Location?): Float? {
    // Returns null at the first missing value: listing latitude, then longitude, then the user's
    // fix.
    val lat = product.latitude ?: return null
    val lng = product.longitude ?: return null
    val from = userLocation ?: return null
    // Location.distanceBetween writes its results into the array, and index 0 holds the distance
    // in meters.
    val result = FloatArray(1)
    Location.distanceBetween(from.latitude, from.longitude, lat, lng, result)
    return result[0]
}

/** "850 m" or "3.2 km" from the user to the listing; empty when either position is unknown. */
fun distanceLabel(product: Product, userLocation: Location?): String {
    val meters = distanceMeters(product, userLocation) ?: return ""
    // Below 1000 m, toInt truncates, so 850.7 shows "850 m" and 999.9 shows "999 m". From 1000 m
    // up, the French locale gives a decimal comma, so 3249 m shows "3,2 km".
    return if (meters < 1000f) "${meters.toInt()} m" else String.format(Locale.FRENCH, "%.1f km", meters / 1000f)
}

/**
 * Suspends until the fixed confirmation snackbar is dismissed or times out.
 */
suspend fun SnackbarHostState.showReportedSnackbar() {
    showSnackbar("Signalement envoyé.")
}
