/*
 * Builds a light and a dark Material 3 color scheme from the color tokens, then wraps content in
 * MaterialTheme with one of them. LanvaToTheme chooses by darkTheme, which defaults to light.
 * Outside editor preview it paints the status bar with the chosen background and sets its icon
 * contrast before content renders.
 */
package com.lanvato.pro.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Roles left unset here take the lightColorScheme defaults.
 */
private val LightColors = lightColorScheme(
    primary           = KoloNavy,
    onPrimary         = Color.White,
    secondary         = KoloOrange,
    onSecondary       = Color.White,
    background        = KoloBackground,   // #F2F3F5
    onBackground      = KoloNavy,
    surface           = KoloSurface,      // #FFFFFF
    onSurface         = KoloNavy,
    surfaceVariant    = KoloBackground,   // subtle tinted containers
    onSurfaceVariant  = KoloNavy.copy(alpha = 0.6f)
)

/**
 * Orange serves as both primary and secondary, so either role gives the same accent.
 */
private val DarkColors = darkColorScheme(
    primary           = DarkAccent,       // ember orange
    onPrimary         = DarkBg,           // dark text on orange
    secondary         = DarkAccent,
    onSecondary       = DarkBg,
    background        = DarkBg,           // #0A0F1E
    onBackground      = DarkOnBg,
    surface           = DarkSurface,      // #111827
    onSurface         = DarkOnSurface,
    surfaceVariant    = DarkSurface2,
    onSurfaceVariant  = DarkOnVariant,
    outline           = DarkBorder
)

@Composable
fun LanvaToTheme(darkTheme: Boolean = false, content: @Composable () -> Unit) {
    val colorScheme = if (darkTheme) DarkColors else LightColors

    val currentView = LocalView.current
    // Editor preview skips the Activity cast and the window changes.
    if (!currentView.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar follows darkTheme
        // changes.
        SideEffect {
            val window = (currentView.context as Activity).window
            window.statusBarColor = colorScheme.background.toArgb()
            // True asks for dark icons, which suit the light #F2F3F5 bar. False gives light icons
            // on #0A0F1E.
            WindowCompat.getInsetsController(window, currentView).isAppearanceLightStatusBars = !darkTheme
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = MaterialTheme.typography,
        content = content
    )
}
