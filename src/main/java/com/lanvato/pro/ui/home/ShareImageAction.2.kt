package com.lanvato.pro.ui.home

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

/**
 * Click handler that shares the generated image; does nothing while no image URI exists yet.
 */
private class ShareImageAction(
    private val generatedImageUri: MutableState<Uri?>,
    private val context: Context
) : Function0<Unit> {
    override fun invoke() {
        val it = generatedImageUri.value;
        if (it != null) {
            shareImage(context, it);
        }
    }
}
