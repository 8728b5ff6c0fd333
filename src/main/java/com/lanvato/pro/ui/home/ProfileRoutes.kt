/*
 * Plain pages and the Profile tab's navigation wiring. TitledPage draws a header row with a back
 * button and the title, then one Text per extra line. The weekly challenge, reviews, about and
 * help screens all reuse it, and the first two pass a title only. MyProfileScreen gives
 * SettingsScreen its callbacks: about and help push the "about" and "help" routes, and a
 * discussion first tells MessagesViewModel which peer to open, then switches to the Messages tab.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.managers.SettingsManager
import com.lanvato.pro.models.Product
import com.lanvato.pro.ui.navigation.Screen
import com.lanvato.pro.ui.navigation.navigateToTab
import com.lanvato.pro.viewmodels.MessagesViewModel

/** A plain page: its title with back, then its text. */
@Composable
private fun TitledPage(title: String, onBack: () -> Unit, vararg lines: String) {
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back button's accessibility label is looked up under the chat screen's back key,
            // while the title is drawn exactly as given.
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = LocalizationManager.instance.localized("chat.retour")) }
            Text(title, fontWeight = FontWeight.Bold, fontSize = 20.sp)
        }
        // With no lines passed, only the header row appears.
        lines.forEach { Text(it) }
    }
}

/**
 * Shows only a fixed title, and back pops the navigation back stack.
 */
@Composable
fun WeeklyChallengeScreen(localizationManager: LocalizationManager, navController: NavHostController) =
    TitledPage("Défi de la semaine", { navController.popBackStack() })

@Composable
fun MyReviewsScreen(localizationManager: LocalizationManager, sessionManager: SessionManager, navController: NavHostController) =
    TitledPage("Mes avis", { navController.popBackStack() })

/**
 * The version line joins the localized label and the build's version name with " : ".
 */
@Composable
fun AboutScreen(onBack: () -> Unit, sessionManager: SessionManager) {
    val localization = LocalizationManager.instance
    TitledPage(
        "LanvaTo", onBack,
        localization.localized("auth.tagline"),
        "${localization.localized("settings.version")} : ${com.lanvato.pro.BuildConfig.VERSION_NAME}",
        localization.localized("settings.powered_by")
    )
}

@Composable
fun HelpCenterScreen(onBack: () -> Unit) {
    val localization = LocalizationManager.instance
    // The three help lines are fixed French text. Only the title and the contact action's name are
    // looked up, so the third line follows that label's translation.
    TitledPage(
        localization.localized("settings.help"), onBack,
        "Pour vendre, ouvrez l'onglet Vendre, ajoutez des photos, un titre et un prix.",
        "Pour contacter un vendeur, ouvrez son annonce et touchez Discuter.",
        "Un problème ? Utilisez « ${localization.localized("about.contact_dev")} » dans votre profil."
    )
}

/**
 * The Profile tab: the profile and settings screen, with the help and about pages, the sell form
 * for a listing, and the conversation a discussion opens.
 */
@Composable
fun MyProfileScreen(
    localizationManager: LocalizationManager,
    sessionManager: SessionManager,
    messagesViewModel: MessagesViewModel,
    navController: NavHostController,
    settingsManager: SettingsManager,
    onNavigateToSell: (Product?) -> Unit = {}
) {
    val me = sessionManager.user.value?.uid
    // me is null when no user is signed in, and the peer lookup then takes the first non-blank
    // part of the id. Example: me "u1" and id "u1_u2" give "u2". If no part qualifies, as in
    // "u1_u1", no conversation is opened, but the switch to the Messages tab still happens.
    SettingsScreen(
        localizationManager, settingsManager, sessionManager,
        onNavigateToSell = onNavigateToSell,
        onNavigateToAbout = { navController.navigate("about") },
        onNavigateToHelp = { navController.navigate("help") },
        onNavigateToMessages = { conversationId ->
            // A discussion hands back its conversation id ("a_b"): the peer is the side that isn't me.
            conversationId.split("_").firstOrNull { it.isNotBlank() && it != me }?.let(messagesViewModel::openConversation)
            navigateToTab(Screen.Messages, navController)
        }
    )
}
