/*
 * Function object that returns a conversation summary's id, typed Any? to fit generic key lambdas.
 */
package com.lanvato.pro.ui.home

import com.lanvato.pro.viewmodels.ConversationSummary

private object ConversationIdSelector : (ConversationSummary) -> Any? {
	override fun invoke(conversation: ConversationSummary): Any? = conversation.id
}
