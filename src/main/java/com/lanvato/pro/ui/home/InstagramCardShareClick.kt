package com.lanvato.pro.ui.home

/**
 * Forwards share taps to the given callback with nothing added.
 */
private class InstagramCardShareClick(
    private val onShareClick: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onShareClick()
    }
}
