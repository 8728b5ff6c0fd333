/*
 * Click handler that marks the page it was built with as the zoomed image.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

internal class ZoomImageOnClick(
    private val page: Int,
    private val zoomedImageIndex: MutableState<Int>,
) : () -> Unit
{
    override fun invoke() {
        this.zoomedImageIndex.value = this.page
    }
}
