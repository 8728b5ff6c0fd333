/*
 * Blocking network reads and bitmap decoding fill the bitmap states, so callers need to run this
 * off the main thread.
 */
package com.lanvato.pro.ui.home

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import com.lanvato.pro.models.Product
import java.net.URL

// Downloads the product's first image and the seller's profile image into the given states.
internal fun loadShareBitmaps(
        product: Product, 
        sellerProfileImageUrl: String?, 
        productBitmap: MutableState<Bitmap?>, 
        sellerBitmap: MutableState<Bitmap?>
    ) {
        // One try covers both downloads, so a failure on the product image also skips the seller
        // image.
        try {
            if (product.imageUrls.isNotEmpty()) {
                // `use` closes the stream after decoding, and a null result from decodeStream
                // replaces any earlier bitmap.
                productBitmap.value = URL(product.imageUrls.first()).openStream().use(BitmapFactory::decodeStream)
            }
            
            if (!sellerProfileImageUrl.isNullOrEmpty()) {
                sellerBitmap.value = URL(sellerProfileImageUrl).openStream().use(BitmapFactory::decodeStream)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
