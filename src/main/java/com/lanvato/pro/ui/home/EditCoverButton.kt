/*
 * Shows an edit icon button at IconButton's default size that triggers cover editing, disabled
 * whenever uploadingPhotoKind is non-null.
 */
package com.lanvato.pro.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * The callback comes first here, unlike EditAvatarButton, so pass arguments by name.
 */
@Composable
internal fun EditCoverButton(
    onEditCover: () -> Unit,
    uploadingPhotoKind: String?
) =
    IconButton(
        onClick = onEditCover,
        enabled = uploadingPhotoKind == null,
    ) {
        Icon(
            Icons.Default.Edit,
            contentDescription = "Modifier la cover"
        )
    }
