package com.lanvato.pro.ui.home

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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
import org.robolectric.annotation.Config
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1800dp")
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

    private fun waitForText(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aFollowedSellerShowsUnderFollowingAndCanBeUnfollowed() {
        val seller = signIn(newEmail("seller")).uid
        setProfile(seller, "nickname" to "Boutique$tag", "followers" to listOf<String>())
        val email = newEmail("me")
        val me = signIn(email).uid
        setProfile(me, "following" to listOf(seller))
        show(email)
        compose.onNodeWithText("Abonnements").performScrollTo().performClick()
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
        compose.onNodeWithText("EN").performScrollTo().performClick()
        compose.waitUntil(5_000) { localization.currentLanguage.value == AppLanguage.EN }
        compose.onNodeWithText("DARK").performScrollTo().performClick()
        compose.waitUntil(5_000) { SettingsManager(app).currentTheme.value.name == "DARK" }
        localization.setLanguage(AppLanguage.FR)
        SettingsManager(app).setTheme(com.lanvato.pro.managers.AppTheme.SYSTEM)
    }

    @Test
    fun signingOutEndsTheSession() {
        show()
        compose.onNodeWithText("Se déconnecter").performScrollTo().performClick()
        compose.waitUntil(5_000) { !session.isAuthenticated.value }
        assertFalse(FirebaseAuth.getInstance().currentUser != null)
    }
}
