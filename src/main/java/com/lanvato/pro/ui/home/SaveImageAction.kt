/*
 * Saves the generated image to the gallery when invoked, and does nothing while no Uri exists yet.
 */
package com.lanvato.pro.ui.home

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal class SaveImageAction(
    private val generatedImageUri: MutableState<Uri?>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        generatedImageUri.value?.let { saveImageToGallery(context, it) }
    }
}
