/*
 * Writes false to the shared showNicknameEditor state; calling it when already false changes
 * nothing.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

internal class SettingsScreenCloseNicknameEditor(
    private val showNicknameEditor: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showNicknameEditor.value = false
    }
}
