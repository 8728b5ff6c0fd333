/*
 * No-argument callback that binds one conversation and, when invoked, passes it to the messages
 * view model's selectConversation.
 */
package com.lanvato.pro.ui.home

import com.lanvato.pro.viewmodels.ConversationSummary
import com.lanvato.pro.viewmodels.MessagesViewModel

internal class SelectConversationAction(
	private val viewModel: MessagesViewModel,
	private val conversation: ConversationSummary,
) : () -> Unit {
	override fun invoke() {
		viewModel.selectConversation(conversation)
	}
}
