/*
 * Passes the menu comment's id with true to onToggleReaction, then closes the comment menu by
 * clearing its state.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState
import com.lanvato.pro.models.ProductComment

internal class CommentReactionAction(
    private val onToggleReaction: (String, Boolean) -> Unit,
    private val comment: ProductComment,
    private val commentMenu: MutableState<Pair<ProductComment, Int>?>,
) : () -> Unit {
    override fun invoke() {
        onToggleReaction(comment.id, true)
        commentMenu.value = null
    }
}
