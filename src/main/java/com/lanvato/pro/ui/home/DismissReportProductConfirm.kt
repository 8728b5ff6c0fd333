/*
 * Dismiss handler that hides the report-product confirmation and never runs the report callback.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

internal class DismissReportProductConfirm(
    private val showReportProductConfirm: MutableState<Boolean>,
) : () -> Unit
{
    override fun invoke() {
        this.showReportProductConfirm.value = false
    }
}
