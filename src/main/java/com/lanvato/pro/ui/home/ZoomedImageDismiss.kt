/*
 * Clears the zoomed image index to null, so no image index stays selected for zooming.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

private class ZoomedImageDismiss(
    private val zoomedImageIndex: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        zoomedImageIndex.value = null
    }
}
