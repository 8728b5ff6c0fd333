/*
 * Builds a seller's share images from the current theme and the loaded profile and cover bitmaps,
 * then hands both results to applyShareResults.
 */
package com.lanvato.pro.ui.home

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.lanvato.pro.models.SellerPublicProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Renders the preview image and saves the shareable one, then publishes both on the main thread.
internal suspend fun generateShareImages(
    context: Context,
    seller: SellerPublicProfile,
    selectedTheme: MutableState<ProfileShareTheme>,
    sellerProfileBitmap: MutableState<Bitmap?>,
    coverProfileBitmap: MutableState<Bitmap?>,
    previewBitmap: MutableState<Bitmap?>,
    generatedImageUri: MutableState<Uri?>,
    isGenerating: MutableState<Boolean>
) {
    val raw = generateProfileShareImage(
        context = context,
        seller = seller,
        selectedThemeId = selectedTheme.value.id,
        sellerProfileBitmap = sellerProfileBitmap.value,
        coverProfileBitmap = coverProfileBitmap.value,
        forPreview = true
    )
    // The theme and bitmap state are read again here, so this saved image uses whatever values are
    // current at this moment, not a snapshot from the preview call.
    val uri = generateAndSaveProfileShareImage(
        context = context,
        seller = seller,
        selectedThemeId = selectedTheme.value.id,
        sellerProfileBitmap = sellerProfileBitmap.value,
        coverProfileBitmap = coverProfileBitmap.value
    )

    // The state writes run on the main dispatcher because this suspend function may be called from
    // a background one; applyShareResults accepts a null uri.
    withContext(Dispatchers.Main) {
        applyShareResults(
            bitmap = raw,
            uri = uri,
            previewBitmap = previewBitmap,
            generatedImageUri = generatedImageUri,
            isGenerating = isGenerating
        )
    }
}
