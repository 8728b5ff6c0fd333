package com.lanvato.pro.ui.home

import android.app.Application
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.google.firebase.Timestamp
import org.junit.Assert.assertEquals
import java.util.Date
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.lanvato.pro.awaitUntil
import com.lanvato.pro.managers.AppLanguage
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.managers.SettingsManager
import com.lanvato.pro.newEmail
import com.lanvato.pro.setProfile
import com.lanvato.pro.signIn
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
// Robolectric's default window: a taller one keeps a dialog with a single-line text field from ever idling.
class SettingsScreenTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val localization = LocalizationManager(app)
    private val tag = UUID.randomUUID().toString().take(6)
    private lateinit var session: SessionManager

    private fun show(email: String = newEmail("me")) {
        signIn(email)
        session = SessionManager(app)
        compose.setContent { SettingsScreen(localization, SettingsManager(app), session) }
        waitForText("Modifier le pseudo")
    }

    /** Scrolls the settings list to the node with [text] (items off screen aren't composed yet). */
    private fun reveal(text: String) {
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        (0 until lists.fetchSemanticsNodes().size).firstOrNull { runCatching { lists[it].performScrollToNode(hasText(text)) }.isSuccess }
    }

    private fun edit(button: String, value: String) {
        reveal(button)
        compose.onNodeWithText(button).performClick()
        compose.onNode(hasSetTextAction()).performTextReplacement(value)
        compose.onNodeWithText("Enregistrer").performClick()
    }

    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun theNicknameChangesAndASecondChangeWithinTenDaysIsRefused() {
        show()
        edit("Modifier le pseudo", "Mama$tag")
        waitForText("Mama$tag")
        waitForText("Modification dans ")
        compose.onNodeWithText("Modifier le pseudo").assertIsNotEnabled()
    }

    @Test
    fun aValidPublicIdIsSetAndATakenOneIsRefused() {
        val email = newEmail("me")
        val me = signIn(email).uid
        setProfile(me, "nickname" to "Me$tag", "publicId" to "me$tag", "lastPublicIdChangeAt" to Timestamp(Date(0)))
        setProfile(signIn().uid, "publicId" to "taken$tag")
        show(email)
        val profile = FirebaseFirestore.getInstance().collection("profiles").document(me)
        edit("Modifier l'ID public", "@Taken$tag")
        compose.waitForIdle()
        assertEquals("me$tag", profile.get().result.getString("publicId"))
        edit("Modifier l'ID public", "shop_$tag")
        waitForText("@shop_$tag")
        assertEquals("shop_$tag", profile.get().result.getString("publicId"))
    }

    @Test
    fun aDeveloperMessageIsSent() {
        show()
        reveal("Contacter le développeur")
        compose.onNodeWithText("Contacter le développeur").performClick()
        compose.onNode(hasSetTextAction() and hasText("Sujet", substring = true)).performTextReplacement("Bug $tag")
        compose.onNode(hasSetTextAction() and hasText("Message", substring = true)).performTextReplacement("La recherche ne trouve rien.")
        compose.onNodeWithText("Envoyer").performClick()
        awaitUntil("sent") {
            FirebaseFirestore.getInstance().collection("developerContactMessages").whereEqualTo("subject", "Bug $tag").get().result.size() == 1
        }
    }

    @Test
    fun aFollowedSellerShowsUnderFollowingAndCanBeUnfollowed() {
        val seller = signIn(newEmail("seller")).uid
        setProfile(seller, "nickname" to "Boutique$tag", "followers" to listOf<String>())
        val email = newEmail("me")
        val me = signIn(email).uid
        setProfile(me, "following" to listOf(seller))
        show(email)
        reveal("Abonnements")
        compose.onNodeWithText("Abonnements").performClick()
        waitForText("Boutique$tag")
        compose.onNodeWithText("Boutique$tag").assertExists()
        compose.onAllNodesWithText("Options")
        compose.onNode(androidx.compose.ui.test.hasContentDescription("Options")).performClick()
        compose.onNodeWithText("Retirer").performClick()
        awaitUntil("unfollowed") {
            (FirebaseFirestore.getInstance().collection("profiles").document(me).get().result.get("following") as List<*>).isEmpty()
        }
    }

    @Test
    fun switchingLanguageAndThemeIsFollowed() {
        show()
        reveal("EN")
        compose.onNodeWithText("EN").performClick()
        compose.waitUntil(5_000) { localization.currentLanguage.value == AppLanguage.EN }
        reveal("DARK")
        compose.onNodeWithText("DARK").performClick()
        compose.waitUntil(5_000) { SettingsManager(app).currentTheme.value.name == "DARK" }
        localization.setLanguage(AppLanguage.FR)
        SettingsManager(app).setTheme(com.lanvato.pro.managers.AppTheme.SYSTEM)
    }

    @Test
    fun signingOutEndsTheSession() {
        show()
        reveal("Se déconnecter")
        compose.onNodeWithText("Se déconnecter").performClick()
        compose.waitUntil(5_000) { !session.isAuthenticated.value }
        assertFalse(FirebaseAuth.getInstance().currentUser != null)
    }
}
