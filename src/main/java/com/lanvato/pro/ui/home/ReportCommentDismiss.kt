/*
 * Cancels a pending report by clearing the stored comment id, without calling any report callback.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

internal class ReportCommentDismiss(
    private val reportCommentId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        reportCommentId.value = null
    }
}
