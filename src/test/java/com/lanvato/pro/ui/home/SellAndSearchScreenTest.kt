package com.lanvato.pro.ui.home

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.lanvato.pro.addProduct
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.models.toProductOrNull
import com.lanvato.pro.newEmail
import com.lanvato.pro.setProfile
import com.lanvato.pro.signIn
import com.lanvato.pro.ui.theme.LanvaToTheme
import com.lanvato.pro.viewmodels.SearchViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.io.File
import java.util.UUID

/**
 * A tall 1800 dp screen keeps the form buttons and result lists on screen, so these tests click
 * without scrolling.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1800dp")
class SellAndSearchScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val localization = LocalizationManager(app)
    /**
     * Starts with a letter and is unique per test, so search queries and titles match only this
     * test's listings and profiles.
     */
    private val tag = "x" + UUID.randomUUID().toString().take(6)

    /** The device's photo picker, answering one picked picture. */
    private val picker = object : ActivityResultRegistryOwner {
        // The registry that composables launched under this owner use. Every launch, whatever its
        // contract or input, resolves at once.
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                val file = File(app.cacheDir, "picked.png")
                // Writes a fresh 12 by 9 PNG before each answer, so the picked file always exists
                // when the screen reads it.
                file.outputStream().use { Bitmap.createBitmap(12, 9, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
                // Returns a list holding one Uri, the shape of a multiple-pick result.
                dispatchResult(requestCode, listOf(Uri.fromFile(file)))
            }
        }
    }

    /**
     * Substring match with a 5 second limit, after which waitUntil throws.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Types into the search field and lets its debounce run out. */
    private fun search(text: String) {
        field("Rechercher un article").performTextInput(text)
        // Advances the Robolectric main looper by 600 ms without real waiting. If the search
        // debounce ever exceeds 600 ms this must grow with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    /**
     * Finds the editable field whose text or label contains label; it fails if two editable fields
     * match.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true))

    @Test
    fun aListingPublishedThroughSellIsFoundBySearchByTitleAndByCategory() {
        // One session and one SearchViewModel serve both screens, so the search runs in the same
        // state the sale was published from.
        val session = SessionManager(app)
        signIn()
        // Compose state read inside setContent: setting it to true later swaps SellScreen for
        // SearchScreen without a second setContent.
        var searching by mutableStateOf(false)
        val searchViewModel = SearchViewModel(app)
        compose.setContent {
            LanvaToTheme {
                CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) {
                    if (searching) SearchScreen(localization, session, viewModel = searchViewModel)
                    else SellScreen(localization, session, prefillProduct = null)
                }
            }
        }
        compose.onNodeWithText("Ajouter").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Retirer la photo").fetchSemanticsNodes().isNotEmpty() }
        field("Titre de l'annonce").performTextInput("Vélo $tag rouge")
        field("Prix").performTextInput("80")
        // No category is chosen before publishing; the checks below expect the listing under
        // Électronique and not under Véhicules.
        compose.onNodeWithText("Publier l'annonce").performClick()
        waitForText("Votre article a été publié")

        searching = true
        search(tag)
        waitForText("Vélo $tag rouge")
        // The first node with the text is clicked, as more than one can read Électronique.
        compose.onAllNodesWithText("Électronique").onFirst().performClick()
        // Waits on the view model until the filter is applied and loading has ended, so the next
        // text check sees the filtered list and not the earlier results.
        compose.waitUntil(5_000) { searchViewModel.selectedCategory.value == "Électronique" && !searchViewModel.isLoading.value }
        waitForText("Vélo $tag rouge")
        compose.onNodeWithText("Véhicules").performClick()
        // Under Véhicules the title must vanish within 5 seconds.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Vélo $tag rouge").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aBlankTitleIsRefusedWithTheAppsMessage() {
        // No theme and no title: a photo and a price alone must not be enough to publish.
        signIn()
        compose.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) {
                SellScreen(localization, SessionManager(app), prefillProduct = null)
            }
        }
        compose.onNodeWithText("Ajouter").performClick()
        field("Prix").performTextInput("25")
        compose.onNodeWithText("Publier l'annonce").performClick()
        // The refusal is the app's own message naming required fields and at least one photo.
        waitForText("Veuillez remplir les champs obligatoires et ajouter au moins une photo.")
    }

    @Test
    fun editingAListingOpensItFilledInAndSavesTheChange() {
        // Stores a listing with one image URL, reads it back with toProductOrNull and passes it as
        // prefillProduct, so the form opens filled in.
        val seller = signIn().uid
        val id = addProduct(seller, "Table $tag", price = 30.0)
        val products = FirebaseFirestore.getInstance().collection("products")
        products.document(id).update("imageUrls", listOf("file:///table.jpg"))
        val product = products.document(id).get().result.toProductOrNull()!!
        compose.setContent { SellScreen(localization, SessionManager(app), prefillProduct = product) }
        // The stored title showing in the form is the sign that the prefill has been applied.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Table $tag").fetchSemanticsNodes().isNotEmpty() }
        field("Prix").performTextClearance()
        field("Prix").performTextInput("45")
        // Publishing an edit must update the same document id: its price becomes 45.0 and its
        // title stays unchanged.
        compose.onNodeWithText("Publier l'annonce").performClick()
        compose.waitUntil(5_000) { products.document(id).get().result.getDouble("price") == 45.0 }
        assertEquals("Table $tag", products.document(id).get().result.getString("title"))
    }

    @Test
    fun resultsSortByPriceBothWays() {
        val seller = signIn().uid
        // Prices are added as 30, 10, 20, out of order, so neither sort can pass by keeping
        // insertion order. Each title ends in its whole price, such as Lampe tag 10.
        listOf(30.0, 10.0, 20.0).forEach { addProduct(seller, "Lampe $tag ${it.toInt()}", price = it) }
        val search = SearchViewModel(app)
        compose.setContent { SearchScreen(localization, SessionManager(app), viewModel = search) }
        search(tag)
        // Reads each matching node's text in semantics tree order, so the list reflects the order
        // shown on screen.
        fun titles() = compose.onAllNodesWithText("Lampe $tag", substring = true).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        compose.onNodeWithText("Prix croissant").performClick()
        // Ascending must give 10, 20, 30; descending then gives 30, 20, 10.
        compose.waitUntil(5_000) { titles() == listOf("Lampe $tag 10", "Lampe $tag 20", "Lampe $tag 30") }
        compose.onNodeWithText("Prix décroissant").performClick()
        compose.waitUntil(5_000) { titles() == listOf("Lampe $tag 30", "Lampe $tag 20", "Lampe $tag 10") }
    }

    @Test
    fun aSearchIsKeptInRecentSearchesAndCanBeRemoved() {
        signIn()
        val search = SearchViewModel(app)
        compose.setContent { SearchScreen(localization, SessionManager(app), viewModel = search) }
        search(tag)
        // The query must reach the view model's recentSearches before the field is cleared.
        compose.waitUntil(5_000) { tag in search.recentSearches.value }
        // The field is found by the tag it now contains; clearing it brings back the Dernières
        // recherches list.
        field(tag).performTextClearance()
        waitForText("Dernières recherches")
        // Only one recent search exists here, so a single Supprimer node matches.
        compose.onNodeWithContentDescription("Supprimer").performClick()
        compose.waitUntil(5_000) { tag !in search.recentSearches.value }
    }

    @Test
    fun anAtSearchFindsAProfileByNicknameAndOpensAConversation() {
        val seller = signIn(newEmail("mama")).uid
        // The nickname is Mama plus the tag and the public id is mama_ plus the tag.
        setProfile(seller, "nickname" to "Mama$tag", "publicId" to "mama_$tag")
        // Signs in as a different user, who does the search.
        signIn()
        var opened: String? = null
        compose.setContent { SearchScreen(localization, SessionManager(app), viewModel = SearchViewModel(app), onOpenConversation = { opened = it }) }
        // The query is @ followed by mama and the tag with no underscore. It matches the nickname
        // Mama plus the tag except for case, and does not spell the public id.
        search("@mama$tag")
        waitForText("Mama$tag")
        compose.onNodeWithText("Discuter").performClick()
        // Discuter must pass the found profile's user id to onOpenConversation.
        assertEquals(seller, opened)
        // The result also shows the public id with an @ prefix.
        assertTrue(compose.onAllNodesWithText("@mama_$tag").fetchSemanticsNodes().isNotEmpty())
    }
}
