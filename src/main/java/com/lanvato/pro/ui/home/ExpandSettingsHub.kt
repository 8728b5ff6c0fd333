/*
 * Callback that opens the settings hub by setting the shared expanded state to true.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

private class ExpandSettingsHub(
    private val expanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        expanded.value = true
    }
}
