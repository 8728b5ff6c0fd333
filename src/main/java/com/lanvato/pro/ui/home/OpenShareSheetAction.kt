/*
 * Click handler that raises the flag that shows the share sheet.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

internal class OpenShareSheetAction(
    private val showShareSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showShareSheet.value = true
    }
}
