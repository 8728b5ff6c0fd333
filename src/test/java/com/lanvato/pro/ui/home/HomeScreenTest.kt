/*
 * Drives the home screen in Compose against Firebase. Before each test, a seller account publishes
 * a listing through SellViewModel and lowers its price through HomeViewModel. A buyer then signs
 * in, so HomeScreen is always shown to someone other than the seller. Each test renders the screen
 * with show() and waits for the listing's title. It then taps a heart, a like, a category, full
 * screen, report or the seller's name, and checks either the text the screen shows or the
 * Firestore document the tap wrote. A random tag in titles and nicknames keeps each test's data
 * apart from data other tests left in the shared stores.
 */
package com.lanvato.pro.ui.home

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso.pressBack
import com.google.firebase.firestore.FirebaseFirestore
import com.lanvato.pro.addProduct
import com.lanvato.pro.awaitUntil
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.newEmail
import com.lanvato.pro.setProfile
import com.lanvato.pro.signIn
import com.lanvato.pro.stores.FirebaseProfileStore
import com.lanvato.pro.ui.theme.LanvaToTheme
import com.lanvato.pro.viewmodels.HomeViewModel
import com.lanvato.pro.viewmodels.SellViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val localization = LocalizationManager(app)
    /**
     * Six characters of a random UUID, appended to titles and nicknames so that text lookups match
     * only this test's data.
     */
    private val tag = UUID.randomUUID().toString().take(6)
    private val title = "Radio $tag"
    private lateinit var productId: String
    /**
     * Set by the onCategorySelected callback. It stays null until a category tap hands one on.
     */
    private var categoryPicked: String? = null

    /** A seller with a nickname publishes a listing at 50, then drops its price to 40. */
    @Before
    fun sellerPublishes() {
        val seller = signIn(newEmail("seller"))
        FirebaseProfileStore().apply {
            observeProfile(seller, isVisitorMode = false)
            // Waits for the profile to load its publicId before renaming, so the nickname update
            // is made on a profile that has been read.
            awaitUntil("profile") { profile.value.publicId != null }
            updateNickname("Boutique $tag")
        }
        val sell = SellViewModel().apply {
            this.title.value = this@HomeScreenTest.title
            price.value = "50"
            category.value = "Véhicules"
            // One 8 by 8 bitmap gives the listing a picture to publish.
            selectedImages.add(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
            publishProduct(seller.uid, app)
        }
        awaitUntil("published") { sell.isPublished.value }
        // The new seller has only this product, so single() both yields its id and fails if
        // publishing wrote none or several.
        productId = FirebaseFirestore.getInstance().collection("products").whereEqualTo("sellerId", seller.uid)
            .get().result.documents.single().id
        // Passes the new price 40, the previous 50 and the currency. The first test later expects
        // the listing labelled "· 40 USD".
        HomeViewModel().updateProductPrice(productId, 40.0, 50.0, "USD")
        // The buyer signs in last, so the screen is seen as someone other than the seller.
        signIn(newEmail("buyer"))
    }

    /**
     * Renders HomeScreen in the app theme with no deep links. Only the category callback records
     * anything; the other callbacks do nothing.
     */
    private fun show() {
        compose.setContent {
            LanvaToTheme {
                HomeScreen(
                    localization, SessionManager(app), onMessageSeller = {}, onEditListing = {},
                    onCategorySelected = { categoryPicked = it },
                    deepLinkProduct = null, deepLinkCommentProductId = null, onDeepLinkConsumed = {},
                    deepLinkSellerId = null, onDeepLinkSellerConsumed = {}
                )
            }
        }
    }

    /**
     * Uses a substring match because the title also appears inside longer labels such as the price
     * line. waitUntil polls the compose tree for up to 5 s.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theListingShowsInDecouvrirAndInALaUneAfterItsPriceDrop() {
        show()
        waitForText(title)
        // onFirst, since the same title can be composed in more than one place at once.
        compose.onAllNodesWithText(title).onFirst().assertIsDisplayed()
        compose.onNodeWithText("À la une").performClick()
        // À la une shuffles its picks: scroll its list to the listing's key once it is there.
        compose.waitUntil(5_000) {
            val lists = compose.onAllNodes(hasScrollToKeyAction())
            (0 until lists.fetchSemanticsNodes().size).any { runCatching { lists[it].performScrollToKey(productId) }.isSuccess }
        }
        // The label must show the lowered price of 40, not the published 50.
        waitForText("$title · 40 USD")
    }

    @Test
    fun theHeartAddsToTheWishlistAndASecondTapRemoves() {
        show()
        waitForText(title)
        // Once the item is in the wishlist, the heart's description switches from "Ajouter aux
        // favoris" to "Retirer des favoris", which is what the next wait looks for.
        compose.onAllNodesWithContentDescription("Ajouter aux favoris").onFirst().performClick()
        waitForText("Ajouté.")
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Retirer des favoris").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("Retirer des favoris").onFirst().performClick()
        waitForText("Retiré.")
    }

    @Test
    fun aCategoryTapHandsTheCategoryOn() {
        show()
        waitForText("Véhicules")
        // Véhicules is the category the listing was published under in the @Before step.
        compose.onAllNodesWithText("Véhicules").onFirst().performClick()
        compose.waitUntil(5_000) { categoryPicked != null }
        assertEquals("Véhicules", categoryPicked)
    }

    @Test
    fun aLikeIsRecordedAndShownThenTakenBack() {
        show()
        waitForText(title)
        compose.onAllNodesWithContentDescription("J'aime").onFirst().performClick()
        val product = FirebaseFirestore.getInstance().collection("products").document(productId)
        // awaitUntil runs the main looper, where the Firestore write and read complete, until the
        // stored likeCount reads 1. The un-like below must bring it back to 0.
        awaitUntil("liked") { product.get().result.getLong("likeCount") == 1L }
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Je n'aime plus").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription("Je n'aime plus").onFirst().performClick()
        awaitUntil("unliked") { product.get().result.getLong("likeCount") == 0L }
    }

    @Test
    fun aDecouvrirCardOpensItsSellerReportsAndShowsFullScreen() {
        show()
        waitForText(title)
        compose.onAllNodesWithContentDescription("Plein écran").onFirst().performClick()
        // More than one node described by the title shows that the full-screen image is up beside
        // the card's own.
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription(title).fetchSemanticsNodes().size > 1 }
        // Back closes the full-screen view so the card's report button can be reached.
        pressBack()
        compose.onAllNodesWithContentDescription("Signaler").onFirst().performClick()
        waitForText("Signalement envoyé.")
        // Matches the seller's nickname only where it sits beside this listing's title. The
        // unmerged tree is used because the two texts are separate nodes there. The seller page
        // opened by the tap shows "Articles récents".
        compose.onNode(hasText("Boutique $tag") and hasAnySibling(hasText(title)), useUnmergedTree = true).performClick()
        waitForText("Articles récents")
    }

    @Test
    fun theFeedKeepsToTheBuyersCityFromTheFirstLoad() {
        val seller = signIn(newEmail("local")).uid
        // addProduct always stores Kinshasa, so each listing's city is then moved to Goma or
        // Lubumbashi.
        addProduct(seller, "Goma $tag").also { FirebaseFirestore.getInstance().collection("products").document(it).update("city", "Goma") }
        addProduct(seller, "Lubumbashi $tag").also { FirebaseFirestore.getInstance().collection("products").document(it).update("city", "Lubumbashi") }
        // The buyer's profile is set to Lubumbashi before the screen is first shown, so the very
        // first load must already filter by city.
        setProfile(signIn(newEmail("buyer")).uid, "city" to "Lubumbashi", "country" to "RDC")
        show()
        waitForText("Lubumbashi $tag")
        // Checked right after the Lubumbashi listing appears, so a Goma listing would have had the
        // same first load in which to show up.
        assertTrue(compose.onAllNodesWithText("Goma $tag").fetchSemanticsNodes().isEmpty())
    }
}
