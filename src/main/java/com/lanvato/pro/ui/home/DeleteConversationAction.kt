/*
 * Binds one conversation to the delete-request handler, giving a no-argument lambda to invoke
 * later.
 */
package com.lanvato.pro.ui.home

import com.lanvato.pro.viewmodels.ConversationSummary

internal class DeleteConversationAction(
	private val onRequestDelete: (ConversationSummary) -> Unit,
	private val conversation: ConversationSummary,
) : () -> Unit {
	override fun invoke() {
		onRequestDelete(conversation)
	}
}
