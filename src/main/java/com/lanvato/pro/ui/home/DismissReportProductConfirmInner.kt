/*
 * Hides the report-product confirmation by clearing its flag, the same as
 * DismissReportProductConfirm.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

internal class DismissReportProductConfirmInner(
    private val showReportProductConfirm: MutableState<Boolean>,
) : () -> Unit
{
    override fun invoke() {
        this.showReportProductConfirm.value = false
    }
}
