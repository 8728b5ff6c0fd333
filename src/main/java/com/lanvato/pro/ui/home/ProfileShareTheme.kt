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
)
