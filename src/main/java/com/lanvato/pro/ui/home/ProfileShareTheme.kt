/*
 * Fixed colour themes for a profile's share image, each pairing a primary and a secondary colour
 * with an id, name and description.
 */
package com.lanvato.pro.ui.home

import androidx.compose.ui.graphics.Color
import com.lanvato.pro.ui.theme.DarkBg
import com.lanvato.pro.ui.theme.KoloNavy
import com.lanvato.pro.ui.theme.KoloOrange
import com.lanvato.pro.ui.theme.OffWhiteOrange

/**
 * The private constructor keeps outside code from calling it directly; each theme in all has an id
 * equal to its list index, 0 to 2.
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
            ProfileShareTheme(0, "LanvaTo", "Orange et bleu nuit", KoloOrange, KoloNavy),
            ProfileShareTheme(1, "Nuit", "Sombre et élégant", KoloNavy, DarkBg),
            ProfileShareTheme(2, "Nature", "Vert et crème", Color(0xFF2E7D32), OffWhiteOrange)
        )
    }
}
