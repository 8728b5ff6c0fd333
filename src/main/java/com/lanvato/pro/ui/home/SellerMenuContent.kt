/*
 * Fills the seller profile's dropdown menu. A rating entry is always shown, and report and block
 * entries appear only when the flag says the profile is not the viewer's own. Each entry's click
 * is one of the action classes, sharing the menu's visibility state so every choice closes the
 * menu.
 */
package com.lanvato.pro.ui.home

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.google.firebase.firestore.FirebaseFirestore
import com.lanvato.pro.models.SellerPublicProfile

internal class SellerMenuContent(
    private val isOwner: Boolean,
    private val showMoreMenu: MutableState<Boolean>,
    private val currentRating: MutableState<Int>,
    private val showRatingDialog: MutableState<Boolean>,
    private val db: FirebaseFirestore,
    private val seller: SellerPublicProfile,
    private val context: Context,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        columnScope.run {
            // The rating action is remembered, so recompositions reuse one instance; the report
            // and block actions below are rebuilt on every recomposition.
            DropdownMenuItem(
                text = { Text("Noter") },
                onClick = remember { OpenRatingDialogAction(showMoreMenu, currentRating, showRatingDialog) },
            )
            // Report and block are only offered on other sellers' profiles
            if (!isOwner) {
                DropdownMenuItem(
                    text = { Text("Signaler") },
                    onClick = ReportSellerProfileAction(db, seller, context, showMoreMenu),
                )
                // Unlike reporting, blocking also calls onDismiss right after starting its write.
                DropdownMenuItem(
                    text = { Text("Bloquer") },
                    onClick = BlockSellerProfileAction(db, seller, context, onDismiss, showMoreMenu),
                )
            }
        }
    }
}
