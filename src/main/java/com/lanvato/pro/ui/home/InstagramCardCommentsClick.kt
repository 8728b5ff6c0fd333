/*
 * Wraps the comments-click callback as a function object that simply forwards each call.
 */
package com.lanvato.pro.ui.home

internal class InstagramCardCommentsClick(
    private val onCommentsClick: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onCommentsClick()
    }
}
