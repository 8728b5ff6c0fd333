/*
 * Wraps the share-click callback as a function object that simply forwards each call.
 */
package com.lanvato.pro.ui.home

internal class InstagramCardShareClick(
    private val onShareClick: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onShareClick()
    }
}
