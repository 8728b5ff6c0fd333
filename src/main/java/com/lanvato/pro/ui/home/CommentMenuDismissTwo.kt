package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState
import com.lanvato.pro.models.ProductComment

/**
 * Same effect as CommentMenuDismiss; sets the menu state to null.
 */
private class CommentMenuDismissTwo(
    private val commentMenu: MutableState<Pair<ProductComment, Int>?>,
) : () -> Unit {
    override fun invoke() {
        commentMenu.value = null
    }
}
