/*
 * Confirms a pending report, clearing the prompt state before passing the stored comment id to
 * onReportComment.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

internal class ReportCommentConfirm(
    private val onReportComment: (String) -> Unit,
    private val reportCommentId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // A report id must be pending when this runs, or !! throws.
        val id = reportCommentId.value!!
        reportCommentId.value = null
        onReportComment(id)
    }
}
