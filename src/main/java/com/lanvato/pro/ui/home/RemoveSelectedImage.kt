/*
 * Zero-argument callable that removes its stored bitmap from the view model's selectedImages when
 * invoked.
 */
package com.lanvato.pro.ui.home

import android.graphics.Bitmap
import com.lanvato.pro.viewmodels.SellViewModel

internal class RemoveSelectedImage(
    private val viewModel: SellViewModel,
    private val bitmap: Bitmap
) : () -> Unit {
    override fun invoke() {
        viewModel.selectedImages.remove(bitmap)
    }
}
