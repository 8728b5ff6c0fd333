/*
 * Sends a comment, or a reply when parentId is non-null, to the view model; in visitor mode it
 * shows a sign-in snackbar instead and posts nothing.
 */
package com.lanvato.pro.ui.home

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import com.lanvato.pro.viewmodels.HomeViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CommentPoster(
    private val scope: CoroutineScope,
    private val viewModel: HomeViewModel,
    private val isVisitorModeState: State<Boolean>,
    private val snackbarHostState: SnackbarHostState
) : (String, String, String?) -> Unit {
    override fun invoke(productId: String, text: String, parentId: String?) {
        if (isVisitorModeState.value) {
            // showSnackbar suspends until the snackbar is dismissed, so it runs in a coroutine
            // launched on the given scope and the caller returns immediately.
            scope.launch { snackbarHostState.showSnackbar("Connectez-vous pour commenter.") }
        } else {
            viewModel.postComment(productId, text, parentId)
        }
    }
}
