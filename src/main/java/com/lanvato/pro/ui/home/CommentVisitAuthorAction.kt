/*
 * Hands the comment's authorId, not its own id, to onVisitCommentAuthor, then closes the comment
 * menu by clearing its state.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState
import com.lanvato.pro.models.ProductComment

internal class CommentVisitAuthorAction(
    private val onVisitCommentAuthor: (String) -> Unit,
    private val comment: ProductComment,
    private val commentMenu: MutableState<Pair<ProductComment, Int>?>,
) : () -> Unit {
    override fun invoke() {
        onVisitCommentAuthor(comment.authorId)
        commentMenu.value = null
    }
}
