/*
 * Wraps the like-click callback as a function object that simply forwards each call.
 */
package com.lanvato.pro.ui.home

internal class InstagramCardLikeClick(
    private val onLikeClick: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onLikeClick()
    }
}
