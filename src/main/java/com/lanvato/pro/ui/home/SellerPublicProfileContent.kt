/*
 * Adds a seller's public profile screen to a caller's LazyColumn: a header, a stats row, a tab
 * bar, then content picked by the selected tab. The caller owns all the state and passes it in as
 * MutableState references, which this code reads while adding items and writes back when details
 * are edited. Tabs 0 and 1 list articles or catalog items with loading and empty placeholders, and
 * tab 2 shows reviews. Tab 3 shows the seller details and saves edits to the seller's document in
 * the Firestore profiles collection.
 */
package com.lanvato.pro.ui.home

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.lanvato.pro.data.SellerCatalogItem
import com.lanvato.pro.models.Product
import com.lanvato.pro.models.SellerPublicProfile

/**
 * Writes here, such as the edited detail fields and the loading flag, change the caller's own
 * state objects and not copies.
 */
class SellerPublicProfileContent(
    private val onlineArticles: List<SellerCatalogItem>,
    private val catalogItems: List<SellerCatalogItem>,
    private val seller: SellerPublicProfile,
    private val onDismiss: () -> Unit,
    private val isOwner: Boolean,
    private val showShareSheet: MutableState<Boolean>,
    private val showMoreMenu: MutableState<Boolean>,
    private val currentRating: MutableState<Int>,
    private val showRatingDialog: MutableState<Boolean>,
    private val db: FirebaseFirestore,
    private val context: Context,
    private val mockAverageRating: MutableState<Float>,
    private val mockTotalReviews: MutableState<Int>,
    private val isFollowing: Boolean,
    private val onFollow: () -> Unit,
    private val onDiscuss: () -> Unit,
    private val selectedTabIndex: MutableState<Int>,
    private val tabs: List<String>,
    private val loadingVitrine: MutableState<Boolean>,
    private val wishlistIds: Set<String>,
    private val onVitrineProductClick: (Product) -> Unit,
    private val onWishlistToggle: (Product) -> Unit,
    private val detailedFullName: MutableState<String>,
    private val detailedPhone: MutableState<String>,
    private val detailedCountry: MutableState<String>,
    private val detailedAddress: MutableState<String>,
    private val isLoadingDetails: MutableState<Boolean>
) {
    /**
     * Meant to be called with the LazyListScope of a LazyColumn; the order of the item calls below
     * sets the order of the rows on screen.
     */
    operator fun invoke(lazyColumn: LazyListScope) {
    // 1. Header
    lazyColumn.item {
        // The header object is built and then invoked at once with the item's own scope as its
        // receiver.
        SellerPublicProfileSheetItem(seller, onDismiss, isOwner, showShareSheet, showMoreMenu, currentRating, showRatingDialog, db, context)(this)
    }

    // 2. Stats
    lazyColumn.item {
        Stats(seller, mockAverageRating, mockTotalReviews, isOwner, isFollowing, onFollow, onDiscuss, showShareSheet, onlineArticles)
    }

    // 3. Tab Bar
    lazyColumn.item {
        TabBar(selectedTabIndex, tabs)
    }

    // 4. Tab Content
    when (selectedTabIndex.value) {
        0, 1 -> {
            // For example, index 1 picks catalogItems and the title "Catalogue de la boutique".
            val currentList = if (selectedTabIndex.value == 0) onlineArticles else catalogItems
            val sectionTitle = if (selectedTabIndex.value == 0) "Articles récents" else "Catalogue de la boutique"
            lazyColumn.item { SectionTitle(sectionTitle, onlineArticles, selectedTabIndex) }

            // Loading is checked before emptiness, so a list that is still empty while loading
            // shows the loading placeholder and not the empty state.
            if (loadingVitrine.value) {
                lazyColumn.item { LoadingPlaceholder() }
            } else if (currentList.isEmpty()) {
                lazyColumn.item { EmptyPlaceholder() }
            } else {
                // The whole list goes into one lazy item, so its products are not laid out lazily
                // one by one.
                lazyColumn.item { ProductList(currentList, seller, wishlistIds, onVitrineProductClick, onWishlistToggle) }
            }
        }
        2 -> {
            lazyColumn.item { Reviews(mockAverageRating, mockTotalReviews, showRatingDialog) }
        }
        3 -> {
            lazyColumn.item {
                // Field values go in as plain strings, and each setter is remembered with its
                // state object as the key, so the lambda stays the same across recompositions. The
                // trailing lambda is the save action.
                SellerInfosTabSection(
                    isOwner,
                    seller,
                    detailedFullName.value,
                    detailedPhone.value,
                    detailedCountry.value,
                    detailedAddress.value,
                    isLoadingDetails.value,
                    remember(detailedFullName) { { value: String -> detailedFullName.value = value } },
                    remember(detailedPhone) { { value: String -> detailedPhone.value = value } },
                    remember(detailedCountry) { { value: String -> detailedCountry.value = value } },
                    remember(detailedAddress) { { value: String -> detailedAddress.value = value } }
                ) {
                    // Save the edited details to the seller's profile document
                    isLoadingDetails.value = true
                    // Only the written values are trimmed; the local states keep whatever the user
                    // typed, spaces included.
                    val updates = mapOf(
                        "fullName" to detailedFullName.value.trim(),
                        "phone" to detailedPhone.value.trim(),
                        "country" to detailedCountry.value.trim(),
                        "address" to detailedAddress.value.trim(),
                        "updatedAt" to FieldValue.serverTimestamp()
                    )
                    // update() fails if the profile document does not exist. The listener runs on
                    // success and on failure alike, so the loading flag always clears, and a
                    // failed write says so.
                    db.collection("profiles").document(seller.id).update(updates)
                        .addOnCompleteListener { task ->
                            isLoadingDetails.value = false
                            // Only a failed write shows a message; a successful one just clears
                            // the loading flag.
                            if (!task.isSuccessful) Toast.makeText(context, "Enregistrement impossible. Réessayez.", Toast.LENGTH_SHORT).show()
                        }
                }
            }
        }
    }
    }



}
