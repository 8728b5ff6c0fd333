package com.lanvato.pro.ui.home

/**
 * Forwards comment taps to the given callback with nothing added.
 */
private class InstagramCardCommentsClick(
    private val onCommentsClick: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onCommentsClick()
    }
}
