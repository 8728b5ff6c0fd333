package com.lanvato.pro.ui.home

import android.app.Application
import android.graphics.Bitmap
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.lanvato.pro.awaitUntil
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.newEmail
import com.lanvato.pro.signIn
import com.lanvato.pro.stores.FirebaseProfileStore
import com.lanvato.pro.ui.theme.LanvaToTheme
import com.lanvato.pro.viewmodels.HomeViewModel
import com.lanvato.pro.viewmodels.SellViewModel
import org.junit.Assert.assertEquals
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
    private val tag = UUID.randomUUID().toString().take(6)
    private val title = "Radio $tag"
    private lateinit var productId: String
    private var categoryPicked: String? = null
    private var deepLinkConsumed: String? = null

    /** A seller with a nickname publishes a listing at 50, then drops its price to 40. */
    @Before
    fun sellerPublishes() {
        val seller = signIn(newEmail("seller"))
        FirebaseProfileStore().apply {
            observeProfile(seller, isVisitorMode = false)
            awaitUntil("profile") { profile.value.publicId != null }
            updateNickname("Boutique $tag")
        }
        val sell = SellViewModel().apply {
            this.title.value = this@HomeScreenTest.title
            price.value = "50"
            category.value = "Véhicules"
            selectedImages.add(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
            publishProduct(seller.uid, app)
        }
        awaitUntil("published") { sell.isPublished.value }
        productId = FirebaseFirestore.getInstance().collection("products").whereEqualTo("sellerId", seller.uid)
            .get().result.documents.single().id
        HomeViewModel().updateProductPrice(productId, 40.0, 50.0, "USD")
        signIn(newEmail("buyer"))
    }

    private fun show(session: SessionManager = SessionManager(app), deepLink: String? = null) {
        compose.setContent {
            LanvaToTheme {
                HomeScreen(
                    localization, session, onMessageSeller = {}, onEditListing = {},
                    onCategorySelected = { categoryPicked = it },
                    deepLinkProduct = deepLink, deepLinkCommentProductId = null,
                    onDeepLinkConsumed = { deepLinkConsumed = it },
                    deepLinkSellerId = null, onDeepLinkSellerConsumed = {}
                )
            }
        }
    }

    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theListingShowsInDecouvrirAndInALaUneAfterItsPriceDrop() {
        show()
        waitForText(title)
        compose.onAllNodesWithText(title).onFirst().assertIsDisplayed()
        compose.onNodeWithText("À la une").performClick()
        // À la une shuffles its picks: scroll its list to the listing's key once it is there.
        compose.waitUntil(5_000) {
            val lists = compose.onAllNodes(hasScrollToKeyAction())
            (0 until lists.fetchSemanticsNodes().size).any { runCatching { lists[it].performScrollToKey(productId) }.isSuccess }
        }
        waitForText("$title · 40 USD")
    }

    @Test
    fun theHeartAddsToTheWishlistAndASecondTapRemoves() {
        show()
        waitForText(title)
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
        compose.onAllNodesWithText("Véhicules").onFirst().performClick()
        compose.waitUntil(5_000) { categoryPicked != null }
        assertEquals("Véhicules", categoryPicked)
    }

    @Test
    fun aVisitorSeesTheSignInPrompt() {
        val session = SessionManager(app).apply { signOut(); continueAsVisitor() }
        show(session)
        waitForText("Suivez vos vendeurs préférés")
        compose.onNodeWithText("Se connecter").assertIsDisplayed()
    }

    @Test
    fun aProductLinkIsLoadedAndConsumed() {
        show(deepLink = productId)
        compose.waitUntil(5_000) { deepLinkConsumed != null }
        assertEquals(productId, deepLinkConsumed)
    }
}
