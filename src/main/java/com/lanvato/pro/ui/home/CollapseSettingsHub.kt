/*
 * Callback that closes the settings hub by setting the shared expanded state to false.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

private class CollapseSettingsHub(
    private val expanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
    }
}
