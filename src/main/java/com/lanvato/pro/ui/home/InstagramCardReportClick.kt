/*
 * Wraps the report-click callback as a function object that simply forwards each call.
 */
package com.lanvato.pro.ui.home

internal class InstagramCardReportClick(
    private val onReportClick: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onReportClick()
    }
}
