/*
 * Renders one page of the home screen's pager, chosen by page index: page 0 shows the discover
 * feed, or a sign-in prompt in visitor mode, and page 1 shows the featured feed. The class is
 * built from the screen's state holders and callbacks. Each State's value is read during
 * composition, so the page recomposes when any of them changes, and only plain values are passed
 * down. User actions come back up through lambdas that either write into the shared MutableState
 * fields, which the caller owns and observes, or call HomeViewModel and report results through the
 * snackbar using the given coroutine scope.
 */
package com.lanvato.pro.ui.home

import android.location.Location
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.google.firebase.auth.FirebaseAuth
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.models.Product
import com.lanvato.pro.models.ProductComment
import com.lanvato.pro.models.SellerPublicProfile
import com.lanvato.pro.viewmodels.HomeViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * sortedDiscover is a plain list fixed for the life of this instance, while the other inputs are
 * State holders read at composition time, so a new discover ordering needs a new instance.
 */
internal class HomeScreenPageContent(
    private val localizationManager: LocalizationManager,
    private val sessionManager: SessionManager,
    private val sortedDiscover: List<Product>,
    private val isVisitorMode: State<Boolean>,
    private val onNavigateToCategory: (String) -> Unit,
    private val sponsoredProducts: State<List<Product>>,
    private val isLoading: State<Boolean>,
    private val userLocation: State<Location?>,
    private val wishlistIds: State<Set<String>>,
    private val certifiedSellers: State<List<SellerPublicProfile>>,
    private val suggestedSellers: State<List<SellerPublicProfile>>,
    private val categoryCounts: State<Map<String, Int>>,
    private val viewModel: HomeViewModel,
    private val showLoginDialog: MutableState<Boolean>,
    private val selectedProduct: MutableState<Product?>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val showAllCategories: MutableState<Boolean>,
    private val showAllSuggestedSellers: MutableState<Boolean>,
    private val selectedSellerProfile: MutableState<SellerPublicProfile?>,
    private val fullscreenProduct: MutableState<Product?>,
    private val selectedRadiusKm: MutableState<Float>,
    private val aLaUneProducts: State<List<Product>>,
    private val comments: State<List<ProductComment>>
) {
    /**
     * Every State read below happens inside this composable, so a change to any of them recomposes
     * the current page.
     */
    @Composable
    operator fun invoke(pagerScope: PagerScope, page: Int) {
        // The when has no else branch, so any page index other than 0 or 1 emits nothing.
        when (page) {
            // Visitor mode is checked during composition, so switching modes recomposes this page
            // and swaps between the prompt and the feed.
            0 -> if (isVisitorMode.value) {
                // Visitors get a sign-in prompt instead of the discover feed
                VisitorTabPrompt(localizationManager, sessionManager)
            } else {
                // This branch is composed only when visitor mode is off, and its like callback
                // calls the view model directly with no visitor check. The report confirmation
                // snackbar is launched right after reportProduct is called, without looking at any
                // result.
                DecouvrirTabContent(
                    sortedProducts = sortedDiscover,
                    sponsoredProducts = sponsoredProducts.value,
                    isLoading = isLoading.value,
                    userLocation = userLocation.value,
                    wishlistIds = wishlistIds.value,
                    certifiedSellers = certifiedSellers.value,
                    suggestedSellers = suggestedSellers.value,
                    categoryCounts = categoryCounts.value,
                    localizeCategoryName = viewModel::localizeCategoryName,
                    localizeSellerName = viewModel::sellerDisplayName,
                    onTapProduct = remember(isVisitorMode) {
                        {
                            // remember is keyed on the State object rather than its value, so the
                            // same lambda survives recompositions. It reads isVisitorMode.value at
                            // tap time, so a visitor gets the login dialog and everyone else opens
                            // the tapped product.
                            if (isVisitorMode.value) showLoginDialog.value = true else selectedProduct.value = it
                        }
                    },
                    onToggleWishlist = WishlistToggleHandler(viewModel, isVisitorMode, showLoginDialog, scope, snackbarHostState),
                    onToggleLike = viewModel::toggleLike,
                    onNavigateToCategory = onNavigateToCategory,
                    onOpenAllCategories = remember { { showAllCategories.value = true } },
                    onOpenAllSuggestedSellers = remember { { showAllSuggestedSellers.value = true } },
                    onOpenSellerProfile = { seller ->
                        viewModel.loadSellerProfile(seller.id) { selectedSellerProfile.value = it }
                    },
                    onOpenSellerProfileId = { sellerId ->
                        viewModel.loadSellerProfile(sellerId) { selectedSellerProfile.value = it }
                    },
                    onReportProduct = { product ->
                        viewModel.reportProduct(product)
                        scope.launch { snackbarHostState.showSnackbar("Signalement envoyé.") }
                    },
                    onFullscreen = remember { { fullscreenProduct.value = it } },
                    radiusKm = selectedRadiusKm.value,
                    onRadiusChange = remember { { km: Float -> selectedRadiusKm.value = km } }
                )
            }

            // This page is also shown to visitors, so the tap and like callbacks check visitor
            // mode when they are called and open the login dialog instead. currentUserId is read
            // from FirebaseAuth on each composition and is null when nobody is signed in.
            1 -> ALaUneTabContent(
                products = aLaUneProducts.value,
                categoryCounts = categoryCounts.value,
                isLoading = isLoading.value,
                wishlistIds = wishlistIds.value,
                localizeCategoryName = viewModel::localizeCategoryName,
                localizeSellerName = viewModel::sellerDisplayName,
                onTapProduct = remember(isVisitorMode) {
                    {
                        if (isVisitorMode.value) showLoginDialog.value = true else selectedProduct.value = it
                    }
                },
                onToggleWishlist = WishlistToggleHandler(viewModel, isVisitorMode, showLoginDialog, scope, snackbarHostState),
                onToggleLike = { if (isVisitorMode.value) showLoginDialog.value = true else viewModel.toggleLike(it) },
                onNavigateToCategory = onNavigateToCategory,
                onOpenSellerProfileId = { sellerId ->
                    viewModel.loadSellerProfile(sellerId) { selectedSellerProfile.value = it }
                },
                onReportProduct = { product ->
                    viewModel.reportProduct(product)
                    scope.launch { snackbarHostState.showSnackbar("Signalement envoyé.") }
                },
                onFullscreen = remember { { fullscreenProduct.value = it } },
                comments = comments.value,
                currentUserId = FirebaseAuth.getInstance().currentUser?.uid,
                currentUserIsVisitor = isVisitorMode.value,
                onLoadComments = viewModel::observeComments,
                onPostComment = { productId, text, onPosted ->
                    scope.launch {
                        // Visitor mode is checked when the coroutine runs. For a visitor the
                        // comment is dropped silently, with no snackbar and no onPosted call.
                        if (!isVisitorMode.value) {
                            // onPosted runs only after postComment returns without throwing. Any
                            // failure shows the error's localized message, or the fallback text
                            // when that message is null or blank.
                            runCatching { viewModel.postComment(productId, text) }
                                .onSuccess { onPosted() }
                                .onFailure { throwable ->
                                    snackbarHostState.showSnackbar(
                                        throwable.localizedMessage?.takeIf { it.isNotBlank() } ?: "Impossible d'envoyer le commentaire."
                                    )
                                }
                        }
                    }
                },
                onRefresh = RefreshALaUneAction(viewModel)
            )
        }
    }
}
