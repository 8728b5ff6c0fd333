/*
 * Renders the seller profile's badge title as small bold white text, padded 12dp horizontally and
 * 8dp vertically.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws no background of its own, so any badge shape or fill comes from the enclosing container.
 */
@Composable
internal fun BadgeTitleText(profile: SellerProfilePresentation) = Text(
    profile.badgeTitle,
    Modifier.padding(
        horizontal = 12.dp,
        vertical = 8.dp
    ),
    color = Color.White,
    fontSize = 12.sp,
    fontWeight = FontWeight.Bold,
)
