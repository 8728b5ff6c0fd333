/*
 * Saves the trimmed draft as the nickname through the profile store, then closes the editor either
 * way.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState
import com.lanvato.pro.stores.FirebaseProfileStore

internal class SettingsScreenSaveNickname(
    private val profileStore: FirebaseProfileStore,
    private val nicknameDraft: MutableState<String>,
    private val showNicknameEditor: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val nickname = nicknameDraft.value.trim()
        // A whitespace-only draft trims to empty and skips the update.
        if (nickname.isNotEmpty()) profileStore.updateNickname(nickname)
        showNicknameEditor.value = false
    }
}
