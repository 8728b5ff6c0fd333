/*
 * Drives MainActivity end to end under Robolectric with the Compose test rule, in a 411×891dp
 * window with native graphics so window pixels and screenshots can be read. Tests seed accounts,
 * profiles and products, then recreate the activity so it starts from that data. They act through
 * visible French text and wait, mostly up to five seconds, for what should appear. The private
 * helpers all work through the rule: field finds inputs by label, network flips the shadowed
 * connectivity, and signedOutStart and openProfileTab put the app on a known first screen.
 */
package com.lanvato.pro

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lanvato.pro.db.MessagesDatabaseHelper
import com.lanvato.pro.viewmodels.MessagesViewModel
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    /**
     * Launches MainActivity before each test; compose.activity and compose.activityRule.scenario
     * both refer to it.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Polls all nodes until one's text contains the given string (substring match). After 5000 ms,
     * waitUntil throws and the test fails.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Finds an editable node whose text includes the label. If two fields match, actions on it
     * fail because more than one node is found.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true))

    /** The signed-in user's app, started afresh and on the Profile tab. */
    private fun openProfileTab() {
        // Recreating restarts the activity with whatever account and data the test just wrote.
        // Waiting for Découvrir lets the start screen draw before the tab click.
        compose.activityRule.scenario.recreate()
        waitForText("Découvrir")
        compose.onNodeWithText("Profil").performClick()
    }

    private fun drawWindow(): Bitmap {
        // Lets pending recomposition and drawing finish, so the capture shows the latest state.
        compose.waitForIdle()
        return drawWindow(compose.activity)
    }

    /** Saves what the window shows as target/screenshots/[name].png. */
    private fun screenshot(name: String) {
        // The path is relative to the test's working directory.
        File("target/screenshots").mkdirs()
        File("target/screenshots/$name.png").outputStream().use { drawWindow().compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** The host's network (Robolectric's) with or without internet; the system tells the app. */
    private fun network(online: Boolean) {
        val connectivity = compose.activity.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        // A fresh capabilities object has no internet capability until one is added.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities)
        // Going offline also tells each registered callback, on the UI thread, that the network
        // was lost; coming back online only changes the capabilities.
        if (!online) compose.runOnUiThread { shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) } }
    }

    private fun signInThroughTheScreen(email: String, password: String = "secret1") {
        field("Email").performTextInput(email)
        field("Mot de passe").performTextInput(password)
        // The default password is secret1; the wrong-password test passes its own.
        compose.onNodeWithText("Se connecter par email").performClick()
    }

    private fun signedOutStart() {
        FirebaseAuth.getInstance().signOut()
        compose.activityRule.scenario.recreate()
        // Signing out and then recreating puts the app back on its sign-in screen, which is
        // recognised by the visitor button.
        waitForText("Continuer comme visiteur")
    }

    @Test
    fun startsOnSignInAndAnEmailAccountReachesHomeThenSignsOut() {
        signedOutStart()
        // Starts offline: the sign-in screen shows RECONNECTER, and clicking it while still
        // offline shows Pas de connexion.
        network(online = false)
        waitForText("RECONNECTER")
        compose.onNodeWithText("RECONNECTER").performClick()
        waitForText("Pas de connexion")
        network(online = true)
        // Once back online, the test waits for the RECONNECTER button to disappear before signing
        // in.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("RECONNECTER").fetchSemanticsNodes().isEmpty() }
        screenshot("start")
        val email = newEmail("start")
        signInThroughTheScreen(email)
        waitForText("Découvrir")
        compose.onNodeWithText("Profil").performClick()
        waitForText("Modifier le pseudo")
        // The new account's first profile is the default one, though the messages sync wrote presence first.
        val profile = FirebaseFirestore.getInstance().collection("profiles").document(FirebaseAuth.getInstance().currentUser!!.uid)
        assertEquals(listOf(email.substringBefore("@"), 4.2), profile.get().result.let { listOf(it.getString("nickname"), it.getDouble("credibilityScore")) })
        compose.tap("Se déconnecter")
        waitForText("Continuer comme visiteur")
    }

    @Test
    fun aWrongPasswordShowsTheAppsMessage() {
        val email = newEmail("known")
        signIn(email)
        // The account was created with the default password; after the signed-out restart, the
        // screen is given wrong instead.
        signedOutStart()
        signInThroughTheScreen(email, "wrong")
        waitForText("Veuillez vérifier votre mot de passe et réessayer.")
    }

    @Test
    fun aVisitorReachesHomeWithTheVisitorPrompt() {
        signedOutStart()
        compose.onNodeWithText("Continuer comme visiteur").performClick()
        // A visitor lands on Home and sees the follow prompt text.
        waitForText("Suivez vos vendeurs préférés")
    }

    @Test
    fun aChatNotificationOpensTheConversation() {
        val peer = signIn(newEmail("peer")).uid
        // The nickname carries the first four characters of the uid, so the expected text belongs
        // to this run's peer.
        setProfile(peer, "nickname" to "Papa${peer.take(4)}")
        signIn()
        val tap = Intent(compose.activity, MainActivity::class.java)
            .putExtra(MainActivity.EXTRA_NOTIFICATION_TYPE, "chat_message")
            .putExtra(MainActivity.EXTRA_NOTIFICATION_SENDER_ID, peer)
        // The tap intent is started from the running activity and is also used to build and set up
        // a second MainActivity; the test passes once the peer's nickname shows.
        compose.activityRule.scenario.onActivity { it.startActivity(tap) }
        Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        waitForText("Papa${peer.take(4)}")
    }

    @Test
    fun aProductLinkOpensThatProductFromAnotherTab() {
        val seller = signIn(newEmail("seller")).uid
        setProfile(seller, "nickname" to "Vendeur${seller.take(4)}")
        val productId = addProduct(seller, "Lien ${seller.take(4)}")
        signIn()
        openProfileTab()
        waitForText("Modifier le pseudo")
        // The running (single top) activity gets the link, as the system hands it on, and opens the
        // product on Home; its launch intent is put back, by which the test's scenario knows it.
        val activity = compose.activity
        val launch = activity.intent
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("lanvato://product/$productId"))
        // onNewIntent is protected, so the test reaches it through reflection on MainActivity's
        // own declaration.
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }.invoke(activity, link)
        activity.intent = launch
        waitForText("Commentaires")
        waitForText("Lien ${seller.take(4)}")
    }

    @Test
    fun aProductIsSharedInTheChosenThemeThroughTheChooser() {
        forgetFileProviderRoots()
        val seller = signIn(newEmail("seller")).uid
        val title = "Partage ${seller.take(4)}"
        val productId = addProduct(seller, title)
        signIn()
        compose.activityRule.scenario.recreate()
        waitForText(title)
        // onFirst, because the title can appear on more than one node of Home.
        compose.onAllNodesWithText(title).onFirst().performClick()
        waitForText("Commentaires")
        // Scrolls the detail screen to its Partager button before clicking it.
        compose.onNodeWithText("Partager").performScrollTo().performClick()
        // Each generation is awaited for up to 10 s, until the preview image with content
        // description Aperçu appears.
        fun generate() {
            compose.onNodeWithText("Générer l'image").performClick()
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Aperçu").fetchSemanticsNodes().isNotEmpty() }
        }
        generate()
        compose.onNodeWithText("Nuit").performClick()
        compose.onNodeWithContentDescription("Aperçu").assertDoesNotExist() // the default look's image is dropped
        generate()
        // Two Partager nodes exist at this point, the detail button and the share sheet's button,
        // and the sheet's is the last.
        compose.onAllNodesWithText("Partager").onLast().performClick()
        // The chooser intent is the one shareImage starts.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(compose.activity.application).nextStartedActivity.action)
        // Reads the file generateShareImage writes: cacheDir/shares/product-<id>.png.
        val image = BitmapFactory.decodeFile(File(compose.activity.cacheDir, "shares/product-$productId.png").path)
        // Pixel (0,0) takes the gradient's first colour: KoloNavy under Nuit and KoloOrange under
        // the default theme.
        check(android.graphics.Color.luminance(image.getPixel(0, 0)) < 0.2f) // "Nuit", not the orange default
    }

    @Test
    fun theProfileTabOpensADiscussionWithAFollowedSellerInTheMessagesTab() {
        val seller = signIn(newEmail("seller")).uid
        // The seller starts with an empty followers list, and the next line gives the signed-in
        // user a following list that holds the seller.
        setProfile(seller, "nickname" to "Suivi${seller.take(4)}", "followers" to listOf<String>())
        setProfile(signIn().uid, "following" to listOf(seller))
        compose.activityRule.scenario.recreate()
        waitForText("Découvrir")
        compose.onNodeWithText("Messages").performClick()
        compose.onNodeWithText("Notifications").performClick() // the Messages tab is left on its second page
        compose.onNodeWithText("Profil").performClick()
        compose.tap("Abonnements")
        waitForText("Suivi${seller.take(4)}")
        compose.onNodeWithText("Suivi${seller.take(4)}").performClick()
        waitForText("Discuter")
        compose.onNodeWithText("Discuter").performClick()
        waitForText("Bonjour, je voudrais échanger avec vous.")
        waitForText("Message…") // the conversation itself is open, not only the list
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.onNodeWithText("Profil").performClick()
        compose.tap("Abonnements") // the Profile itself: Messages opened as its own tab
    }

    @Test
    fun aNewSellFormTakesTheDevicesCityKeepsATypedOneAndAnEditLeavesHomeToHomeAndEndsWhenLeft() {
        // Fixes the device location and the geocoder's city, so a new Sell form should fill in
        // Goma.
        ShadowLocationServices.lastLocation = Location("fused").apply { latitude = -1.68; longitude = 29.22 }
        ShadowDeviceGeocoder.locality = "Goma"
        // hasText without substring compares whole texts, so the city must be the field's entire
        // value.
        fun cityIs(city: String) = compose.waitUntil(5_000) { compose.onAllNodes(hasSetTextAction() and hasText(city)).fetchSemanticsNodes().isNotEmpty() }
        try {
            val me = signIn().uid
            val title = "Chaise ${me.take(4)}"
            FirebaseFirestore.getInstance().collection("products").document(addProduct(me, title)).update("imageUrls", listOf("file:///chaise.jpg"))
            compose.activityRule.scenario.recreate()
            waitForText(title)
            compose.onNodeWithText("Vendre").performClick()
            cityIs("Goma")
            // The typed Bukavu replaces the device city and must survive a trip to Home and back.
            field("Ville").performTextReplacement("Bukavu")
            compose.onNodeWithText("Accueil").performClick()
            compose.onNodeWithText("Vendre").performClick()
            compose.waitForIdle()
            cityIs("Bukavu")
            compose.onNodeWithText("Accueil").performClick()
            compose.onAllNodesWithText(title).onFirst().performClick()
            // Editing opens the Sell form on this listing; publishing it saves the edit.
            compose.onNodeWithText("Modifier l'annonce").performScrollTo().performClick()
            waitForText("Vendre un article")
            compose.tap("Publier l'annonce")
            waitForText("Votre article a été publié")
            compose.onNodeWithText("OK").performClick()
            cityIs("Goma") // once saved, the form is a new one
            compose.onNodeWithText("Accueil").performClick()
            waitForText(title)
            check(compose.onAllNodesWithText("Publier l'annonce").fetchSemanticsNodes().isEmpty()) // Home, not Sell again
            // An edit left for another tab ends: the Sell tab opens a new listing.
            compose.onAllNodesWithText(title).onFirst().performClick()
            compose.onNodeWithText("Modifier l'annonce").performScrollTo().performClick()
            // The edit form shows the listing's own city, Kinshasa, not the device's.
            cityIs("Kinshasa")
            compose.onNodeWithText("Accueil").performClick()
            compose.onNodeWithText("Vendre").performClick()
            cityIs("Goma")
            // No field still holds the edited title, so the earlier edit was dropped.
            check(compose.onAllNodes(hasSetTextAction() and hasText(title)).fetchSemanticsNodes().isEmpty())
        } finally {
            // The shadows hold static values, so they are cleared even when the test fails, before
            // the next test runs.
            ShadowLocationServices.lastLocation = null
            ShadowDeviceGeocoder.locality = null
        }
    }

    @Test
    fun theSellerSheetsFollowerCountAndRatingFollowTheUsersFollowAndStars() {
        val seller = signIn(newEmail("seller")).uid
        val me = signIn().uid
        // The seller starts with the user as a follower and the user follows the seller, so the
        // sheet opens at 1 abonnés.
        setProfile(seller, "nickname" to "Note${seller.take(4)}", "followers" to listOf(me))
        setProfile(me, "following" to listOf(seller))
        openProfileTab()
        compose.tap("Abonnements")
        waitForText("Note${seller.take(4)}")
        compose.onNodeWithText("Note${seller.take(4)}").performClick()
        waitForText("· 1 abonnés")
        // Abonné is the button shown while following: clicking it unfollows, giving 0, and
        // S'abonner follows again.
        compose.onNodeWithText("Abonné").performClick()
        waitForText("· 0 abonnés")
        compose.onNodeWithText("S'abonner").performClick()
        waitForText("· 1 abonnés")
        compose.tap("Avis")
        waitForText("★ 0.0 · 0 avis")
        compose.tap("Noter ce vendeur")
        compose.onNodeWithText("Envoyer").assertIsNotEnabled() // no star chosen yet
        // The rating dialog is already open for the first rating, 5; each later rating reopens it.
        // Ratings of 5, 4 and 4 average 13/3 = 4.33, shown as 4.3.
        for (stars in listOf("5", "4", "4")) {
            if (stars != "5") compose.tap("Noter ce vendeur")
            compose.onNodeWithContentDescription(stars).performClick()
            compose.onNodeWithText("Envoyer").performClick()
        }
        waitForText("★ 4.3 · 3 avis")
    }

    @Test
    fun signingOutLeavesNoMessagesForTheNextAccount() {
        val peerEmail = newEmail("peer")
        val peer = signIn(peerEmail).uid
        setProfile(peer, "nickname" to "Pair${peer.take(4)}")
        val email = newEmail("first")
        val me = signIn(email).uid
        // Switches the current account to the peer, so the view model below sends as the peer.
        signIn(peerEmail)
        // Runs the messages view model directly: it starts for the peer, opens the thread with the
        // first account, sends a draft, waits until the conversation list holds it, then stops.
        MessagesViewModel(compose.activity.application).apply {
            start(peer)
            openConversation(me)
            awaitUntil("thread") { selectedConversation.value != null }
            setDraftMessage("Toujours là ?")
            sendMessage()
            awaitUntil("sent") { conversations.value.isNotEmpty() }
            stop()
        }
        MessagesDatabaseHelper(compose.activity).clearAll() // the peer wrote from another phone
        signIn(email)
        compose.activityRule.scenario.recreate()
        waitForText("Découvrir")
        compose.onNodeWithText("Messages").performClick()
        // The first account sees the peer's conversation, even though the local store was cleared.
        waitForText("Pair${peer.take(4)}")
        compose.onNodeWithText("Profil").performClick()
        compose.tap("Se déconnecter")
        // A brand-new account signs in on the same device after the sign-out.
        signInThroughTheScreen(newEmail("next"))
        waitForText("Découvrir")
        compose.onNodeWithText("Messages").performClick()
        compose.waitForIdle()
        // Nothing of the first account's conversation may remain in the next account's Messages
        // list.
        check(compose.onAllNodesWithText("Pair${peer.take(4)}").fetchSemanticsNodes().isEmpty())
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp") // in a taller window, the dialog's focused field never idles
    fun deletingTheAccountKeepsTheReasonRemovesTheProfileAndListingsAndSignsOut() {
        val me = signIn().uid
        val tag = me.take(6)
        addProduct(me, "Dernier article $tag")
        openProfileTab()
        compose.tap("Supprimer mon compte")
        // onNode expects exactly one editable node: the reason field of the deletion dialog.
        compose.onNode(hasSetTextAction()).performTextReplacement("Je déménage $tag")
        // The last Supprimer mon compte node is the dialog's confirm button; the first is the
        // profile entry that opened the dialog.
        compose.onAllNodesWithText("Supprimer mon compte").onLast().performClick()
        waitForText("Continuer comme visiteur")
        val db = FirebaseFirestore.getInstance()
        // Exactly one feedback document holds this run's reason text, and the account's profile
        // and products are gone.
        assertEquals(1, db.collection("deletionFeedback").whereEqualTo("reason", "Je déménage $tag").get().result.size())
        assertFalse(db.collection("profiles").document(me).get().result.exists()) // the sync's offline write makes none
        assertEquals(0, db.collection("products").whereEqualTo("sellerId", me).get().result.size())
    }

    @Test
    fun theProfileTabOpensHelpAndAboutAndBackReturns() {
        signIn()
        openProfileTab()
        // Aide opens the help centre; Retour comes back to the profile, where À propos is tapped
        // next.
        compose.tap("Aide")
        waitForText("Centre d'aide")
        compose.onNodeWithContentDescription("Retour").performClick()
        compose.tap("À propos")
        waitForText("Version de l'application : ")
    }

    @Test
    fun theLanguageAndThemeChosenInTheProfileAreFollowed() {
        signIn()
        openProfileTab()
        // Choosing EN must change the visible labels: Profil becomes Profile and Accueil becomes
        // Home.
        compose.tap("EN")
        waitForText("Profile") // the whole app follows at once, on the screen the user is on
        waitForText("Home")
        // Samples the pixel 4 px from the left at mid-height; a luminance under 0.5 counts as
        // dark.
        fun backgroundIsDark() = drawWindow().let { android.graphics.Color.luminance(it.getPixel(4, it.height / 2)) < 0.5f }
        check(!backgroundIsDark())
        compose.tap("DARK")
        // Polls with fresh captures, for up to 5 s, until the dark theme has been drawn.
        compose.waitUntil(5_000) { backgroundIsDark() }
    }
}
