/*
 * Confirms a pending deletion, clearing the prompt state before passing the stored comment id to
 * onDeleteComment.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

internal class DeleteCommentConfirm(
    private val onDeleteComment: (String) -> Unit,
    private val deleteCommentId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // A deletion id must be pending when this runs, or !! throws.
        val id = deleteCommentId.value!!
        deleteCommentId.value = null
        onDeleteComment(id)
    }
}
