/*
 * Shows a French snackbar reporting the follow state after a toggle.
 */
package com.lanvato.pro.ui.home

import androidx.compose.material3.SnackbarHostState

internal suspend fun showFollowStatusMessage(
    snackbarHostState: SnackbarHostState,
    wasFollowing: Boolean,
) {
    // True means the user has just unfollowed, so the unfollow text is shown.
    val msg = if (wasFollowing) "Vous ne suivez plus ce vendeur." else "Vous suivez ce vendeur."
    snackbarHostState.showSnackbar(msg)
}
