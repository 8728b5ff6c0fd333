/*
 * Publishes finished share results to Compose state, clearing the generating flag only after the
 * preview bitmap and uri are set.
 */
package com.lanvato.pro.ui.home

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState

fun applyShareResults(
    bitmap: Bitmap,
    uri: Uri?,
    previewBitmap: MutableState<Bitmap?>,
    generatedImageUri: MutableState<Uri?>,
    isGenerating: MutableState<Boolean>
) {
    previewBitmap.value = bitmap
    generatedImageUri.value = uri
    isGenerating.value = false
}
