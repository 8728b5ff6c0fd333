/*
 * Starts a reply by storing the menu comment's id in replyParentId, then closes the comment menu
 * by clearing its state.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState
import com.lanvato.pro.models.ProductComment

internal class CommentReplyAction(
    private val comment: ProductComment,
    private val replyParentId: MutableState<String?>,
    private val commentMenu: MutableState<Pair<ProductComment, Int>?>,
) : () -> Unit {
    override fun invoke() {
        replyParentId.value = comment.id
        commentMenu.value = null
    }
}
