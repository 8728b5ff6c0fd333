/*
 * Builds a share image from the selected theme's id, the product, the seller details and any
 * bitmaps already loaded, then publishes its Uri to Compose state. Generation runs on the caller's
 * dispatcher, and only the two state writes move to the main thread. The Uri is written before the
 * busy flag is cleared, so observers see the result when generation ends.
 */
package com.lanvato.pro.ui.home

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.lanvato.pro.models.Product
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun generateAndStoreShareImage(
        context: Context, 
        selectedTheme: MutableState<ShareTheme>, 
        product: Product, 
        sellerDisplayName: String, 
        sellerProfileImageUrl: String?, 
        productBitmap: MutableState<Bitmap?>, 
        sellerBitmap: MutableState<Bitmap?>, 
        generatedImageUri: MutableState<Uri?>, 
        isGenerating: MutableState<Boolean>
    ) {
        // Bitmap states are read once here, so a bitmap that finishes loading later is not used by
        // this call.
        val uri = generateShareImage(
            context, 
            selectedTheme.value.id, 
            product, 
            sellerDisplayName, 
            sellerProfileImageUrl, 
            productBitmap.value, 
            sellerBitmap.value
        )
        // Publish the result to the UI state on the main thread
        withContext(Dispatchers.Main) {
            generatedImageUri.value = uri
            isGenerating.value = false
        }
    }
