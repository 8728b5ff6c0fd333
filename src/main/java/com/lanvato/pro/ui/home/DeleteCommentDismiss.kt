/*
 * Cancels a pending deletion by clearing the stored comment id, without calling any delete
 * callback.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

internal class DeleteCommentDismiss(
    private val deleteCommentId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        deleteCommentId.value = null
    }
}
