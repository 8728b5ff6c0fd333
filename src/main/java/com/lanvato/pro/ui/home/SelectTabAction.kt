/*
 * Click handler that stores its fixed tab index into the shared selected-tab state.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

internal class SelectTabAction(
    private val index: Int,
    private val selectedTabIndex: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        selectedTabIndex.value = index
    }
}
