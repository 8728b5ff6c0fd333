/*
 * Shows a 32dp camera icon button that triggers avatar editing, and disables it whenever
 * uploadingPhotoKind is non-null.
 */
package com.lanvato.pro.ui.home

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Any non-null uploadingPhotoKind disables the button, whatever its value, so an upload of another
 * photo kind also blocks it.
 */
@Composable
internal fun EditAvatarButton(
    uploadingPhotoKind: String?,
    onEditAvatar: () -> Unit
) = IconButton(
    onClick = onEditAvatar,
    modifier = Modifier.size(32.dp),
    enabled = uploadingPhotoKind == null,
) {
    Icon(
        Icons.Default.CameraAlt,
        contentDescription = "Changer avatar"
    )
}
