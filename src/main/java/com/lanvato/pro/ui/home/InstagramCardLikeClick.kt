package com.lanvato.pro.ui.home

/**
 * Forwards like taps to the given callback with nothing added.
 */
private class InstagramCardLikeClick(
    private val onLikeClick: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onLikeClick()
    }
}
