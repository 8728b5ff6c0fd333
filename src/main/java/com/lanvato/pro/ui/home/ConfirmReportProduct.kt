/*
 * Confirm handler that closes the report-product confirmation first and only then runs the report
 * callback.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

internal class ConfirmReportProduct(
    private val onReportProduct: () -> Unit,
    private val showReportProductConfirm: MutableState<Boolean>,
) : () -> Unit
{
    override fun invoke() {
        this.showReportProductConfirm.value = false
        this.onReportProduct()
    }
}
