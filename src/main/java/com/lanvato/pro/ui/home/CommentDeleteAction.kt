/*
 * Marks the menu's comment for deletion by storing its id in deleteCommentId, then closes the
 * comment menu by clearing its state.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState
import com.lanvato.pro.models.ProductComment

internal class CommentDeleteAction(
    private val comment: ProductComment,
    private val deleteCommentId: MutableState<String?>,
    private val commentMenu: MutableState<Pair<ProductComment, Int>?>,
) : () -> Unit {
    override fun invoke() {
        deleteCommentId.value = comment.id
        commentMenu.value = null
    }
}
