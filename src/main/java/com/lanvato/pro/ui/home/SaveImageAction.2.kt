package com.lanvato.pro.ui.home

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

/**
 * Click handler that saves the generated image to the gallery; does nothing while the URI is null.
 */
private class SaveImageAction(
    private val generatedImageUri: MutableState<Uri?>,
    private val context: Context
) : Function0<Unit> {
    override fun invoke() {
        val it = generatedImageUri.value;
        if (it != null) {
            saveImageToGallery(context, it);
        }
    }
}
