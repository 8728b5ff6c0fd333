package com.lanvato.pro.ui.home

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanvato.pro.managers.LocalizationManager

// "Add photo" tile: opens the image picker when tapped.
internal fun authenticatedSellItemContent(
    photoLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    localizationManager: LocalizationManager
): @Composable LazyItemScope.() -> Unit = {
    Box(modifier = Modifier.size(110.dp).clip(RoundedCornerShape(20.dp)).background(
        MaterialTheme.colorScheme.surface
    ).clickable { photoLauncher.launch("image/*") }.border(
        1.dp, Color.Gray.copy(alpha = 0.5f), RoundedCornerShape(20.dp)
    ), contentAlignment = Alignment.Center) {
        // The Box's contentAlignment centers this column in the tile, and the column centers the
        // icon above the label.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The content description is null, so screen readers rely on the label text below.
            Icon(
                Icons.Default.CameraAlt,
                null,
                tint = MaterialTheme.colorScheme.primary
            )
            Text(
                localizationManager.localized("sell.add"),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
