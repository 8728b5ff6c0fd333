package com.lanvato.pro.ui.theme

import androidx.compose.ui.graphics.Color

// Kolo Coop — Brand tokens
val KoloNavy        = Color(0xFF021C3D)
/**
 * Light theme secondary and the dark theme accent both use this value.
 */
val KoloOrange      = Color(0xFFFF8C00)

// Kolo Coop — Surface tokens
val KoloBackground  = Color(0xFFF2F3F5)
val KoloSurface     = Color(0xFFFFFFFF)
/**
 * Not used by either colour scheme here.
 */
val OffWhiteOrange  = Color(0xFFFAF3E0)

// Dark theme tokens
val DarkBg          = Color(0xFF0A0F1E)
/**
 * Background of surfaces in dark mode, a step above DarkBg.
 */
val DarkSurface     = Color(0xFF111827)
val DarkSurface2    = Color(0xFF1C2538)
val DarkBorder      = Color(0xFF2A3654)
val DarkOnBg        = Color(0xFFF0F4FF)
val DarkOnSurface   = Color(0xFFE2E8F5)
val DarkOnVariant   = Color(0xFF8B9EC4)
// Ember orange primary in dark mode (same as the light secondary #FF8C00)
val DarkAccent      = KoloOrange
