package com.lanvato.pro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.rememberNavController
import com.lanvato.pro.managers.LocalizationManager
import com.lanvato.pro.managers.SessionManager
import com.lanvato.pro.managers.SettingsManager
import com.lanvato.pro.ui.home.AuthScreen
import com.lanvato.pro.ui.navigation.AppNavigation

/** The sign-in screen until someone is signed in (or visits), then the app. */
@Composable
fun AppRoot(
    localizationManager: LocalizationManager,
    settingsManager: SettingsManager,
    sessionManager: SessionManager,
    isAuthenticated: Boolean
) {
    if (isAuthenticated) {
        // A new language redraws the whole app at once, on the screen the user is on.
        val language by localizationManager.currentLanguage.collectAsState()
        // The controller is created outside the key, so a language change keeps the back stack and
        // the current screen. Created inside the key, it would be recreated on each change.
        val navController = rememberNavController()
        key(language) { AppNavigation(localizationManager, settingsManager, sessionManager, navController) }
    } else AuthScreen(localizationManager, sessionManager)
}

/** Shown instead of the app when the runtime check refused the device. */
@Composable
fun SecurityBlockedScreen(reason: String) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // This title is fixed French text in the theme's error colour, while the detail comes from
        // reason.
        Text("Accès bloqué", fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.error)
        Text(reason, textAlign = TextAlign.Center)
    }
}
