/*
 * Closes the comment menu by setting its shared state to null; no other state changes.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState
import com.lanvato.pro.models.ProductComment

internal class CommentMenuDismiss(
    private val commentMenu: MutableState<Pair<ProductComment, Int>?>,
) : () -> Unit {
    override fun invoke() {
        commentMenu.value = null
    }
}
