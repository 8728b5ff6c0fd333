/*
 * Stores each new text value unchanged in nicknameDraft; trimming is left to the save step.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

internal class SettingsScreenNicknameDraftSetter(
    private val nicknameDraft: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        nicknameDraft.value = value
    }
}
