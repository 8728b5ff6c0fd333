/*
 * Empties the shared search-text state, so composables reading it recompose with no filter text.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

internal class ClearConversationSearchAction(
	private val conversationSearchText: MutableState<String>,
) : () -> Unit {
	override fun invoke() {
		conversationSearchText.value = ""
	}
}
