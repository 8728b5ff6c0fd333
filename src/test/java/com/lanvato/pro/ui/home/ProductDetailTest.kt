/*
 * Robolectric UI tests for the listing detail sheet opened from HomeScreen, run against the
 * Firestore instance from FirebaseFirestore.getInstance(). Before each test a seller gets a
 * listing priced 20.0. Each test then signs in as the seller or as another user, shows Home, and
 * opens either the listing's sheet or the seller's sheet. It acts through the Compose test rule
 * and checks the result in two places: Firestore documents, polled through awaitUntil, and
 * on-screen text, toasts or started intents. The random tag keeps every title, nickname and
 * comment unique, so text lookups and queries match only this test's data.
 */
package com.lanvato.pro.ui.home

import android.app.Application
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso.pressBack
import com.google.firebase.Timestamp
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.lanvato.pro.addProduct
import com.lanvato.pro.awaitUntil
import com.lanvato.pro.forgetFileProviderRoots
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.newEmail
import com.lanvato.pro.setProfile
import com.lanvato.pro.signIn
import com.lanvato.pro.ui.theme.LanvaToTheme
import com.lanvato.pro.viewmodels.HomeViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Date
import java.util.UUID

/**
 * Pins the screen at 411 by 891 dp, so which nodes are visible and which need performScrollTo
 * first does not depend on the default device.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProductDetailTest {
    /**
     * Hosts the composables that each test sets with setContent; every onNode query and waitUntil
     * goes through it.
     */
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val localization = LocalizationManager(app)
    private val db = FirebaseFirestore.getInstance()
    /**
     * Six characters of a random UUID, used in the title, the nickname and comment texts so that
     * these tests do not find records that other tests left in the same database.
     */
    private val tag = UUID.randomUUID().toString().take(6)
    private val title = "Montre $tag"
    private val sellerEmail = newEmail("seller")
    private lateinit var seller: FirebaseUser
    private lateinit var productId: String
    /**
     * Set by the third HomeScreen callback in showHome; it stays null until the screen calls it,
     * which contactingTheSellerCreatesTheConversation waits for.
     */
    private var messaged: String? = null

    /**
     * Runs before every test, so each test starts with a signed-in seller who has the nickname
     * Boutique plus the tag and one listing at price 20.0 with a single image URL pointing at a
     * local file.
     */
    @Before
    fun sellerHasAListing() {
        seller = signIn(sellerEmail)
        setProfile(seller.uid, "nickname" to "Boutique$tag")
        productId = addProduct(seller.uid, title, price = 20.0)
        db.collection("products").document(productId).update("imageUrls", listOf("file:///montre.jpg"))
    }

    /** Home as [email]'s app, showing the listing in the feed. */
    private fun showHome(email: String?) {
        // A null email calls signIn() with no argument; otherwise it signs in with that address,
        // so the screen runs as that user.
        if (email == null) signIn() else signIn(email)
        compose.setContent {
            LanvaToTheme {
                // Only the third argument does anything here: it records the id passed back into
                // messaged; the other callbacks are empty and the nullable arguments are null.
                HomeScreen(localization, SessionManager(app), { messaged = it }, {}, {}, null, null, {}, null, {})
            }
        }
        // Returns only once the feed shows the listing's title, so callers can click it at once.
        waitForText(title)
    }

    /** Home as [email]'s app, with the listing's sheet opened from the feed. */
    private fun openFromHome(email: String?) {
        showHome(email)
        // The title can match several nodes, so the first one is clicked; the sheet counts as open
        // once its Commentaires section appears.
        compose.onAllNodesWithText(title).onFirst().performClick()
        waitForText("Commentaires")
    }

    /** The seller's app, with their own seller sheet opened from the name on their listing. */
    private fun openOwnSellerSheet() {
        showHome(sellerEmail)
        // Matches the nickname text whose sibling is this listing's title, looking at unmerged
        // nodes so that the name itself gets the click and not a merged card.
        compose.onNode(hasText("Boutique$tag") and hasAnySibling(hasText(title)), useUnmergedTree = true).performClick()
    }

    /**
     * Substring match, so a text such as a comment shown with its author's prefix still counts;
     * waitUntil throws if nothing appears within 5 seconds.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls first because the sheet may show the button off screen; onNodeWithText fails if no
     * node or more than one node carries the text.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun aCommentByOneUserShowsForAnotherAndItsAuthorCanDeleteIt() {
        signIn(newEmail("other")).also { setProfile(it.uid, "nickname" to "Kiki$tag") }
        // The comment is posted without the UI, so the check below only tests that another user's
        // comment is shown.
        HomeViewModel().postComment(productId, "Prix final ?")
        awaitUntil("posted") { !db.collection("products").document(productId).collection("comments").get().result.isEmpty }
        openFromHome(null)
        waitForText("Kiki$tag : Prix final ?")

        compose.onNode(hasSetTextAction() and hasText("Ajouter un commentaire", substring = true)).performScrollTo().performTextInput("Je prends $tag")
        // Publier appears only in the comment field's row at this point, so click can find it as a
        // single node.
        click("Publier")
        waitForText("Je prends $tag")
        // A long press on the user's own comment opens the menu that holds Supprimer.
        compose.onNodeWithText("Je prends $tag", substring = true).performTouchInput { longClick() }
        click("Supprimer")
        // The first Supprimer opened the confirmation; by now more than one node can read
        // Supprimer, so the first one is pressed to confirm.
        compose.onAllNodesWithText("Supprimer").onFirst().performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Je prends $tag", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun markingSoldChangesTheStatusAndTheListingLeavesDecouvrir() {
        // The seller opens their own listing, so the sheet offers Marquer vendu.
        openFromHome(sellerEmail)
        click("Marquer vendu")
        // Firestore must hold status sold before the sheet is checked for the Vendu label.
        awaitUntil("sold") { db.collection("products").document(productId).get().result.getString("status") == "sold" }
        waitForText("Vendu")
        // Closing the sheet returns to the feed, which must drop the sold listing's title within 5
        // seconds.
        pressBack()
        compose.waitUntil(5_000) { compose.onAllNodesWithText(title).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aPriceEditShowsTheNewPriceAndAnEmptyOneIsRefused() {
        // Edits the price twice. An empty value must be refused without a write, then 15 must be
        // stored and shown.
        openFromHome(sellerEmail)
        click("Modifier le prix")
        val newPrice = compose.onNode(hasSetTextAction() and hasText("Nouveau prix", substring = true))
        newPrice.performScrollTo().performTextReplacement("")
        click("Enregistrer") // refused: the dialog stays open and the price as it was
        // 15 is only typed here; the assertion below runs before the second save, so a price still
        // at 20.0 proves the empty save wrote nothing.
        newPrice.performTextReplacement("15")
        assertEquals(20.0, db.collection("products").document(productId).get().result.getDouble("price"))
        click("Enregistrer")
        awaitUntil("saved") { db.collection("products").document(productId).get().result.getDouble("price") == 15.0 }
        // The stored 15.0 must show as 15 USD, with no decimals.
        waitForText("15 USD")
    }

    @Test
    fun followAddsTheSellerToFollowingAndNotifiesThem() {
        // Signed in without an email as someone other than the seller, whose follow must reach
        // both profiles.
        openFromHome(null)
        click("S'abonner")
        // The id of the user signed in by openFromHome, whose profile must now list the seller.
        val me = com.google.firebase.auth.FirebaseAuth.getInstance().currentUser!!.uid
        awaitUntil("following") {
            (db.collection("profiles").document(me).get().result.get("following") as? List<*>).orEmpty().contains(seller.uid)
        }
        awaitUntil("notified") {
            // The seller's notifications subcollection must gain a document of type follow.
            db.collection("profiles").document(seller.uid).collection("notifications").get().result.documents.any { it.getString("type") == "follow" }
        }
        // The button text then changes from S'abonner to Abonné.
        waitForText("Abonné")
    }

    @Test
    fun contactingTheSellerCreatesTheConversation() {
        openFromHome(null)
        click("Discuter")
        // Discuter must hand the seller's id to the HomeScreen callback captured in messaged.
        awaitUntil("contact") { messaged != null }
        assertEquals(seller.uid, messaged)
        val me = com.google.firebase.auth.FirebaseAuth.getInstance().currentUser!!.uid
        // The conversation id is the two user ids sorted and joined with an underscore, so it does
        // not depend on who starts: ids b1 and a2 give a2_b1.
        val conversation = listOf(me, seller.uid).sorted().joinToString("_")
        assertTrue(!db.collection("messages").whereEqualTo("conversationId", conversation).get().result.isEmpty)
    }

    @Test
    fun theSellerSheetListsTheSellersListings() {
        openFromHome(null)
        // Opens the seller sheet from the listing's sheet; it must show the shop name, the
        // Articles récents section and this listing.
        click("Voir la boutique")
        waitForText("Boutique$tag")
        waitForText("Articles récents")
        compose.waitUntil(5_000) { compose.onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * NATIVE graphics mode draws real pixels, which the luminance check on the saved PNG needs.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theOwnerSharesTheProfileImageInTheChosenThemeAndAnotherThemeDropsTheOldImage() {
        forgetFileProviderRoots()
        // The owner opens their own seller sheet, which offers Partager mon profil.
        openOwnSellerSheet()
        click("Partager mon profil")
        // Taps Générer l'image and waits up to 10 seconds for the Aperçu preview, longer than the
        // other waits because the image is rendered.
        fun generate() {
            compose.onNodeWithText("Générer l'image").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Aperçu").fetchSemanticsNodes().isNotEmpty() }
        }
        generate()
        // Picking the Nature theme must drop the image made in the default theme: the preview
        // disappears and Enregistrer is disabled until a new image is generated.
        compose.onNodeWithText("Nature").performClick()
        compose.onNodeWithContentDescription("Aperçu").assertDoesNotExist()
        compose.onNodeWithText("Enregistrer").assertIsNotEnabled()
        generate()
        // Several nodes read Partager, so the last one is pressed.
        compose.onAllNodesWithText("Partager").onLast().performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
        // The shared image is read back from cacheDir/shares/profile-<seller uid>.png to check its
        // theme colour.
        val image = BitmapFactory.decodeFile(File(app.cacheDir, "shares/profile-${seller.uid}.png").path)
        // Color.luminance ranges from 0 to 1, so above 0.8 requires a light top-left pixel.
        assertTrue(android.graphics.Color.luminance(image.getPixel(0, 0)) > 0.8f) // Nature's cream, not the dark default
    }

    @Test
    fun theOwnersDetailsThatCannotBeSavedSaySo() {
        // The seller opens their own details form from the seller sheet.
        openOwnSellerSheet()
        click("Infos")
        // The profile is deleted between opening the form and saving, so the save has no document
        // to write to.
        db.collection("profiles").document(seller.uid).delete() // the profile is gone meanwhile
        click("Enregistrer")
        // The failure must show as a toast with this exact text.
        awaitUntil("said") { ShadowToast.getTextOfLatestToast() == "Enregistrement impossible. Réessayez." }
    }

    @Test
    fun openingCountsAViewAndAReportFromTheSheetIsConfirmed() {
        openFromHome(null)
        // Opening the sheet once must raise views on the listing from none to exactly 1.
        awaitUntil("view") { db.collection("products").document(productId).get().result.getLong("views") == 1L }
        click("Signaler")
        // The first Signaler opens the confirmation; the last node with that text confirms it.
        compose.onAllNodesWithText("Signaler").onLast().performClick()
        // At least one productReports document must name this listing.
        awaitUntil("report") { !db.collection("productReports").whereEqualTo("productId", productId).get().result.isEmpty }
        assertEquals("Signalement envoyé.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun deletingAnOldCommentIsRefusedWithTheReason() {
        // Seeds the user's own comment dated 600000 ms, or 10 minutes, back. The refusal message
        // names a 5 minute limit, so 10 minutes is past it.
        val email = newEmail("late")
        val me = signIn(email).uid
        db.collection("products").document(productId).collection("comments").document("old").set(
            mapOf("authorId" to me, "authorNickname" to "Moi", "text" to "Ancien $tag", "createdAt" to Timestamp(Date(System.currentTimeMillis() - 600_000)))
        )
        // The same email is signed in again so that the seeded comment's author is the user on
        // screen.
        openFromHome(email)
        compose.onNodeWithText("Ancien $tag", substring = true).performScrollTo().performTouchInput { longClick() }
        click("Supprimer")
        // As in the comment test above, the first Supprimer opens the confirmation and the first
        // match confirms.
        compose.onAllNodesWithText("Supprimer").onFirst().performClick()
        // The sheet covers Home's snackbar: the reason shows over it.
        compose.waitForIdle()
        assertEquals("Suppression autorisee uniquement dans les 5 minutes apres l'envoi.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun whatsAppSharingSendsTheTextWithTheDeepLink() {
        openFromHome(null)
        click("WhatsApp")
        val chooser = shadowOf(app).nextStartedActivity
        // If the started activity is a chooser, the send intent is its EXTRA_INTENT; otherwise the
        // started intent itself is the send.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: chooser
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("lanvato://product/$productId"))
    }
}
