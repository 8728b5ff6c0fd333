/*
 * Shares the generated image when invoked, and does nothing until a Uri has been produced.
 */
package com.lanvato.pro.ui.home

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal class ShareImageAction(
    private val generatedImageUri: MutableState<Uri?>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        generatedImageUri.value?.let { shareImage(context, it) }
    }
}
