/*
 * Wraps the image-click callback as a function object that simply forwards each call.
 */
package com.lanvato.pro.ui.home

internal class InstagramCardImageClick(
    private val onImageClick: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onImageClick()
    }
}
