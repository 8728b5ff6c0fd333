/*
 * Sends the trimmed draft as a comment with a null second argument, then clears the draft.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

private class SendCommentAction(
    private val draft: MutableState<String>,
    private val onSendComment: (String, String?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // A blank draft such as "  " sends nothing and stays as typed.
        if (draft.value.isNotBlank()) {
            onSendComment(draft.value.trim(), null)
            draft.value = ""
        }
    }
}
