/*
 * Shows the home screen as a navigation destination and connects its callbacks to the nav
 * controller, the view models and the shared deep-link store. Three flows from
 * NotificationDeepLinkStore are read as Compose state, so each new pending product, comment or
 * seller recomposes HomeScreen with it. HomeScreen reports back through the consume callbacks,
 * which clear the store by id. Messaging a seller, editing a listing and picking a category each
 * set shared state first and then switch tab, so the target tab finds that state when it opens.
 */
package com.lanvato.pro.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.models.Product
import com.lanvato.pro.ui.home.HomeScreen
import com.lanvato.pro.viewmodels.MessagesViewModel
import com.lanvato.pro.viewmodels.SearchViewModel

@Composable
internal fun AnimatedContentScope.AppNavigationEntry(
    backStackEntry: NavBackStackEntry,
    localizationManager: LocalizationManager,
    sessionManager: SessionManager,
    messagesViewModel: MessagesViewModel,
    navController: NavHostController,
    editingProduct: MutableState<Product?>,
    searchViewModel: SearchViewModel
) {
    // Collecting here ties recomposition to the store, so a deep link that arrives while Home is
    // already shown still reaches HomeScreen.
    val productToOpen = NotificationDeepLinkStore.productToOpen.collectAsState().value
    val commentToOpen = NotificationDeepLinkStore.commentToOpen.collectAsState().value
    val sellerToOpen = NotificationDeepLinkStore.sellerToOpen.collectAsState().value

    HomeScreen(
        localizationManager = localizationManager,
        sessionManager = sessionManager,
        onMessageSeller = { sellerId ->
            messagesViewModel.openConversation(sellerId)
            navController.navigate(Screen.Messages.route) {
                // Popping to the start destination with saveState keeps Home's stack for later.
                // launchSingleTop stops a second Messages entry when Messages is already on top,
                // and restoreState brings back Messages' saved stack.
                popUpTo(navController.graph.startDestinationId) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        },
        onEditListing = { product ->
            editingProduct.value = product
            // Sell opens as its tab, like Messages above, so Home's own saved stack never holds it.
            navigateToTab(Screen.Sell, navController)
        },
        onCategorySelected = { categoryName ->
            searchViewModel.onCategorySelected(categoryName)
            navController.navigate(Screen.Search.route) {
                // This is the same tab-switch pattern as Messages. The category is set on the view
                // model before navigating, so Search already holds it when it appears.
                popUpTo(navController.graph.startDestinationId) { saveState = true }
                launchSingleTop = true
                restoreState = true
            }
        },
        deepLinkProduct = productToOpen,
        deepLinkCommentProductId = commentToOpen,
        onDeepLinkConsumed = { id -> NotificationDeepLinkStore.consumeProduct(id) },
        deepLinkSellerId = sellerToOpen,
        onDeepLinkSellerConsumed = { id -> NotificationDeepLinkStore.consumeSeller(id) }
    )
}
