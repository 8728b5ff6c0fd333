/*
 * Clears the pending deletion id to null, closing the delete prompt without deleting anything.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

private class DeleteCommentDismissInner(
    private val deleteCommentId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        deleteCommentId.value = null
    }
}
