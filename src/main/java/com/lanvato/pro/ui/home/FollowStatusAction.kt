/*
 * Builds an action that launches the follow-status snackbar; wasFollowing is fixed when the action
 * is built, not when it runs.
 */
package com.lanvato.pro.ui.home

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun followStatusAction(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    wasFollowing: Boolean,
): () -> Unit = { scope.launch { showFollowStatusMessage(snackbarHostState, wasFollowing) } }
