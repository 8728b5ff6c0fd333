/*
 * Click handler that closes the seller's overflow menu and raises the flag that shows the rating
 * dialog.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

internal class OpenRatingDialogAction(
    private val showMoreMenu: MutableState<Boolean>,
    private val currentRating: MutableState<Int>,
    private val showRatingDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The menu is hidden first, so the dialog opens over the profile rather than the menu.
     */
    override fun invoke() {
        showMoreMenu.value = false
        showRatingDialog.value = true
    }
}
