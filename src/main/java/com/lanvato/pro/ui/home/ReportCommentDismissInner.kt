/*
 * Clears the pending report id to null, closing the report prompt without reporting anything.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

private class ReportCommentDismissInner(
    private val reportCommentId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        reportCommentId.value = null
    }
}
