/*
 * Robolectric UI tests for SettingsScreen. They cover nickname and public-id edits, the avatar and
 * cover upload, certification, contact tickets and the admin inbox, follows and blocks, personal
 * details, the notification-privacy switch, and the seller's listings and sales history. show()
 * signs a user in, builds the screen with a new SessionManager and waits until it has loaded.
 * Setup mostly writes the required profile or product data through the shared helpers before
 * show(). Each test then acts through the compose rule, which is bound to a ComponentActivity so
 * that activities started for a result can be read and answered through its shadow. Results are
 * checked in Firestore, in toasts, in on-screen text or in drawn pixels.
 */
package com.lanvato.pro.ui.home

import android.app.Application
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.test.espresso.Espresso.pressBack
import com.lanvato.pro.drawWindow
import androidx.compose.ui.test.onAllNodesWithContentDescription
import com.lanvato.pro.stores.FirebaseProfileStore
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lanvato.pro.awaitUntil
import com.lanvato.pro.forgetFileProviderRoots
import com.lanvato.pro.reveal
import com.lanvato.pro.tap
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.managers.SettingsManager
import com.lanvato.pro.addProduct
import com.lanvato.pro.newEmail
import com.lanvato.pro.setProfile
import com.lanvato.pro.signIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
// Robolectric's default window: a taller one keeps a dialog with a single-line text field from ever idling.
class SettingsScreenTest {
    /**
     * An activity-backed rule, because answerWithARedImage reads and answers
     * startActivityForResult calls on compose.activity.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val localization = LocalizationManager(app)
    /**
     * Unique per test instance, so ids, nicknames and texts do not collide with data from other
     * tests.
     */
    private val tag = UUID.randomUUID().toString().take(6)
    /**
     * Set anew by each show() call, after signIn, so the session is created for the user just
     * signed in.
     */
    private lateinit var session: SessionManager

    /**
     * Each call without an email uses a new address, so a test starts with a fresh account unless
     * it passes the one it prepared.
     */
    private fun show(email: String = newEmail("me")) {
        signIn(email)
        session = SessionManager(app)
        compose.setContent { SettingsScreen(localization, SettingsManager(app), session) }
        waitForText("Modifier le pseudo")
    }

    /**
     * Expects the dialog to hold a single editable field, as onNode fails when there are several.
     * The whole text is replaced, not appended to.
     */
    private fun edit(button: String, value: String) {
        compose.tap(button)
        compose.onNode(hasSetTextAction()).performTextReplacement(value)
        compose.onNodeWithText("Enregistrer").performClick()
    }

    /** Answers the picker or camera the screen started, as the user's chosen app would, with a red image. */
    private fun answerWithARedImage() {
        // The most recent activity the screen started for a result, either a gallery picker or the
        // camera.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        val red = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFFF0000.toInt()) }
        // A camera request carries EXTRA_OUTPUT, so the image is written where the screen expects
        // it; otherwise a cache file stands in for the picked picture.
        val output = started.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
        val picked = output ?: Uri.fromFile(File(app.cacheDir, "picked$tag.png"))
        app.contentResolver.openOutputStream(picked)!!.use { red.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Delivered as RESULT_OK with the image's Uri as data, the same whether it answers the
        // picker or the camera.
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(picked))
    }

    /**
     * Substring match with a 5 second limit, after which waitUntil throws.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theNicknameIsTrimmedABlankOneIgnoredAndASecondChangeWithinTenDaysRefused() {
        show()
        // Three spaces must be ignored: the button stays enabled because no change was counted.
        edit("Modifier le pseudo", "   ")
        compose.onNodeWithText("Modifier le pseudo").assertIsEnabled()
        // The value is stored trimmed, and the ten-day lock then shows a Modification dans
        // countdown and disables the button.
        edit("Modifier le pseudo", "  Mama$tag ")
        waitForText("Modification dans ")
        val me = FirebaseAuth.getInstance().currentUser!!.uid
        assertEquals("Mama$tag", FirebaseFirestore.getInstance().collection("profiles").document(me).get().result.getString("nickname"))
        compose.onNodeWithText("Modifier le pseudo").assertIsNotEnabled()
    }

    @Test
    fun aNewAccountChoosesItsPublicIdAtOnceButNotATakenOneThenWaits() {
        // Another account first takes the public id taken plus the tag.
        setProfile(signIn().uid, "publicId" to "taken$tag")
        val email = newEmail("me")
        val me = signIn(email).uid
        show(email)
        val profile = FirebaseFirestore.getInstance().collection("profiles").document(me)
        // Asks for the same id with an @ prefix and an upper-case T. The test expects a refusal,
        // which leaves the default id unchanged.
        edit("Modifier l'ID public", "@Taken$tag")
        compose.waitForIdle()
        assertEquals(email.substringBefore("@"), profile.get().result.getString("publicId"))
        // A free id is accepted at once for a new account. It then shows with an @ prefix, and the
        // button locks.
        edit("Modifier l'ID public", "shop_$tag")
        waitForText("@shop_$tag")
        compose.onNodeWithText("Modifier l'ID public").assertIsNotEnabled()
    }

    /** Whether the middle of [node] is drawn red, give or take the JPEG the store keeps. */
    private fun drawnRed(node: SemanticsNodeInteraction): Boolean {
        // Idles first so the latest image has been drawn before the window is captured.
        compose.waitForIdle()
        val center = node.fetchSemanticsNode().boundsInWindow.center
        val pixel = drawWindow(compose.activity).getPixel(center.x.toInt(), center.y.toInt())
        // Red above 240 and green below 16 of 255: allows for JPEG loss without accepting any
        // other colour.
        return Color.red(pixel) > 0xF0 && Color.green(pixel) < 0x10
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun anUploadedAvatarAndCoverShowInTheHeader() {
        show()
        // Runs the same upload twice, once for each header image; each pair maps the image's
        // content description to the toast expected after its upload.
        mapOf("Photo de profil" to "Photo de profil mise à jour.", "Couverture" to "Photo de couverture mise à jour.").forEach { (description, message) ->
            val photo = compose.onNodeWithContentDescription(description)
            photo.performClick()
            answerWithARedImage()
            // Polls until the middle of that image draws red, since the upload and reload finish
            // after the click.
            awaitUntil("the header shows the red $description") { drawnRed(photo) }
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aCertificationRequestWithAnIdentityPhotoShowsPending() {
        // Grants CAMERA beforehand so the identity photo button can start the camera without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        forgetFileProviderRoots()
        show()
        compose.tap("Demander la certification")
        // J'ai compris dismisses the introduction before the form appears.
        compose.onNodeWithText("J'ai compris").performClick()
        mapOf("Nom complet" to "Mado Kanku", "Téléphone" to "+243 810 000 000", "Nom de la boutique" to "Chez Mado $tag")
            .forEach { (label, value) -> compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value) }
        // The last scrollable node is taken as the form, because the screen behind it scrolls too.
        val form = compose.onAllNodes(hasScrollToNodeAction()).onLast()
        form.performScrollToNode(hasText("Photographier la pièce d'identité"))
        compose.onNodeWithText("Photographier la pièce d'identité").performClick()
        // Answers the camera the photo button started, writing the red image to the EXTRA_OUTPUT
        // Uri.
        answerWithARedImage()
        form.performScrollToNode(hasText("Justification"))
        compose.onNode(hasSetTextAction() and hasText("Justification")).performTextReplacement("Boutique de pagnes au marché central depuis 2019.")
        compose.onNodeWithText("Envoyer").performClick()
        // A complete request must switch the screen to Certification en cours d'examen.
        waitForText("Certification en cours d'examen")
    }

    @Test
    fun aDeveloperMessageIsSentAndTheNextStartsAfresh() {
        show()
        compose.tap("Contacter le développeur")
        compose.onNode(hasSetTextAction() and hasText("Sujet", substring = true)).performTextReplacement("Bug $tag")
        compose.onNode(hasSetTextAction() and hasText("Message", substring = true)).performTextReplacement("La recherche ne trouve rien.")
        compose.onNodeWithText("Envoyer").performClick()
        awaitUntil("sent") {
            // Exactly one document with this subject, so the message was written once.
            FirebaseFirestore.getInstance().collection("developerContactMessages").whereEqualTo("subject", "Bug $tag").get().result.size() == 1
        }
        compose.tap("Contacter le développeur")
        // Opening the form again must not show the previous success text.
        compose.onNodeWithText("Message envoyé au développeur.").assertDoesNotExist()
    }

    @Test
    fun theOnlineTransactionsEntrySaysTheyAreNotOfferedYet() {
        show()
        compose.tap("Transactions en ligne")
        // The entry only shows a toast with this text.
        assertEquals("Les transactions en ligne ne sont pas encore disponibles dans votre région.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anAdminsTicketInboxFiltersByStatusAndClosesATicket() {
        // Another user files a ticket before the admin signs in, so the inbox has one open ticket
        // with this subject.
        FirebaseProfileStore().submitDeveloperContact(signIn(newEmail("me")), "Bug", "Panne $tag", "Le panier se vide.") {}
        val admin = newEmail("admin")
        // The system property makes this email an admin for show(). It is cleared in finally so no
        // later test runs as admin.
        System.setProperty("lanvato.auth.admins", admin)
        try {
            show(admin)
            // Reveals the ticket inside the wait, since it can arrive after the first frame.
            compose.waitUntil(5_000) { compose.reveal("Panne $tag"); compose.onAllNodesWithText("Panne $tag").fetchSemanticsNodes().isNotEmpty() }
            // The ticket is still open, so the Fermés filter must hide it.
            compose.tap("Fermés")
            compose.onNodeWithText("Panne $tag").assertDoesNotExist()
            compose.tap("Ouverts")
            compose.reveal("Panne $tag")
            // The first Action button belongs to the first listed ticket, taken here to be this
            // one.
            compose.onAllNodesWithContentDescription("Action")[0].performClick()
            compose.onNodeWithText("Fermer le ticket").performClick()
            // A closed ticket leaves the open list and then appears under Fermés.
            compose.waitUntil(5_000) { compose.onAllNodesWithText("Panne $tag").fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithText("Fermés").performClick()
            waitForText("Panne $tag")
        } finally {
            System.clearProperty("lanvato.auth.admins")
        }
    }

    @Test
    fun aFollowedSellerShowsUnderFollowingAndCanBeUnfollowed() {
        val seller = signIn(newEmail("seller")).uid
        // The seller starts with an empty followers list, and the viewer's following list holds
        // only this seller.
        setProfile(seller, "nickname" to "Boutique$tag", "followers" to listOf<String>())
        val email = newEmail("me")
        val me = signIn(email).uid
        setProfile(me, "following" to listOf(seller))
        show(email)
        compose.tap("Abonnements")
        waitForText("Boutique$tag")
        compose.onNodeWithText("Boutique$tag").assertExists()
        compose.onNode(hasContentDescription("Options")).performClick()
        // Retirer must leave the viewer's following list empty.
        compose.onNodeWithText("Retirer").performClick()
        awaitUntil("unfollowed") {
            (FirebaseFirestore.getInstance().collection("profiles").document(me).get().result.get("following") as List<*>).isEmpty()
        }
    }

    @Test
    fun personalInformationOpensFilledInIsSavedAndHeadsTheProfile() {
        val email = newEmail("me")
        val me = signIn(email).uid
        // Stored details the form must open with.
        setProfile(me, "fullName" to "Ancien Nom", "phone" to "+243 800", "country" to "RDC", "address" to "Av. 1")
        show(email)
        // Waits for the header's Crédibilité line and a wish count of 0 before opening the form.
        waitForText("Crédibilité ")
        waitForText("0 souhaits")
        compose.tap("Informations personnelles")
        // The form opens filled with the stored full name.
        compose.onNode(hasSetTextAction() and hasText("Ancien Nom")).assertExists()
        mapOf("Nom complet" to "Mado Kanku $tag", "Téléphone" to "+243 810 000 001", "Pays" to "RDC", "Adresse" to "Av. du Commerce, Kinshasa")
            .forEach { (label, value) -> compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value) }
        compose.onNodeWithText("Enregistrer").performClick()
        awaitUntil("saved") {
            FirebaseFirestore.getInstance().collection("profiles").document(me).get().result.getString("fullName") == "Mado Kanku $tag"
        }
        // Besides the name, the address is stored as typed.
        assertEquals("Av. du Commerce, Kinshasa", FirebaseFirestore.getInstance().collection("profiles").document(me).get().result.getString("address"))
        // The header then shows the new full name.
        compose.waitUntil(5_000) { compose.reveal("Mado Kanku $tag"); compose.onAllNodesWithText("Mado Kanku $tag").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun hidingSensitiveNotificationContentIsKept() {
        show()
        compose.reveal("Masquer le contenu des notifications")
        // The screen's only toggleable node once the setting is revealed.
        compose.onNode(isToggleable()).performClick()
        // A new SettingsManager instance must read true, so the switch has been stored and not
        // only held on screen.
        compose.waitUntil(5_000) { SettingsManager(app).hideSensitiveNotificationBody() }
        // Resets the stored value to false so later tests start with notification content shown.
        SettingsManager(app).setHideSensitiveNotificationBody(false)
    }

    @Test
    fun aListingMarkedSoldMovesToSoldAndHistoryBesideTwoIdenticalEarlierSales() {
        val email = newEmail("seller")
        val me = signIn(email).uid
        // A price of 25.5 shows in history as 25 USD.
        addProduct(me, "Pagne wax $tag", price = 25.5)
        show(email)
        // Written after show(). Two identical entries must both stay listed, so history keeps
        // duplicates.
        setProfile(me, "salesHistory" to listOf("Tabouret $tag - 5 USD", "Tabouret $tag - 5 USD"))
        // The Annonces (1) label counts the one listing added above.
        compose.tap("Annonces (1)")
        waitForText("Pagne wax $tag")
        compose.onNode(hasContentDescription("Actions")).performClick()
        compose.onNodeWithText("Marquer vendu").performClick()
        awaitUntil("sold") { compose.onAllNodesWithText("Vendu").fetchSemanticsNodes().isNotEmpty() }
        // After the sale the listing's menu no longer offers Supprimer.
        compose.onNodeWithText("Supprimer").assertDoesNotExist()
        pressBack()
        compose.tap("Historique")
        // A sale is stored as title, dash, price in USD: 25.5 shows as Pagne wax tag - 25 USD.
        waitForText("Pagne wax $tag - 25 USD")
        assertEquals(2, compose.onAllNodesWithText("Tabouret $tag - 5 USD").fetchSemanticsNodes().size)
        pressBack()
        // The sold listing also appears under Articles vendus.
        compose.tap("Articles vendus")
        waitForText("Pagne wax $tag")
    }

    @Test
    fun aListingsPriceIsEditedFromItsMenu() {
        val email = newEmail("seller")
        val id = addProduct(signIn(email).uid, "Sac $tag", price = 12.0)
        show(email)
        compose.tap("Annonces (1)")
        waitForText("Sac $tag")
        compose.onNode(hasContentDescription("Actions")).performClick()
        compose.onNodeWithText("Modifier le prix").performClick()
        // The price dialog's only editable field takes 9.5, which must be stored as 9.5.
        compose.onNode(hasSetTextAction()).performTextReplacement("9.5")
        compose.onNodeWithText("Enregistrer").performClick()
        awaitUntil("saved") { FirebaseFirestore.getInstance().collection("products").document(id).get().result.getDouble("price") == 9.5 }
    }

    @Test
    fun aBlockedFollowerLeavesBothSidesAndCanBeUnblocked() {
        val email = newEmail("me")
        val me = signIn(email).uid
        val fan = signIn(newEmail("fan")).uid
        // The fan follows me and is listed in my followers, so blocking has both sides to clear.
        setProfile(fan, "nickname" to "Fan$tag", "following" to listOf(me))
        setProfile(me, "followers" to listOf(fan))
        show(email)
        compose.tap("Abonnés")
        waitForText("Fan$tag")
        compose.onNode(hasContentDescription("Options")).performClick()
        compose.onNodeWithText("Bloquer").performClick()
        val profiles = FirebaseFirestore.getInstance().collection("profiles")
        // Blocking removes me from the fan's following list and records the fan as my only blocked
        // user.
        awaitUntil("blocked") { (profiles.document(fan).get().result.get("following") as List<*>).isEmpty() }
        assertEquals(listOf(fan), profiles.document(me).get().result.get("blockedUsers"))
        pressBack()
        compose.tap("Utilisateurs bloqués")
        // Débloquer must empty blockedUsers again.
        compose.onNodeWithText("Débloquer").performClick()
        awaitUntil("unblocked") { (profiles.document(me).get().result.get("blockedUsers") as List<*>).isEmpty() }
    }
}
