package com.lanvato.pro.ui.home

import androidx.compose.ui.graphics.Color

/**
 * The private constructor means instances can only be built from inside this class.
 */
data class ProfileShareTheme private constructor(
    val id: Int,
    val name: String,
    val description: String,
    val primaryColor: Color,
    val secondaryColor: Color
) {
    companion object {
        /** The looks a profile's share image can take. */
        internal val all = listOf(
            ProfileShareTheme(0, "LanvaTo", "Orange et bleu nuit", Color(0xFFFF8C00), Color(0xFF021C3D)),
            ProfileShareTheme(1, "Nuit", "Sombre et élégant", Color(0xFF021C3D), Color(0xFF0A0F1E)),
            ProfileShareTheme(2, "Nature", "Vert et crème", Color(0xFF2E7D32), Color(0xFFFAF3E0))
        )
    }
}
