/*
 * Downloads and decodes the seller's profile and cover photos into Compose state, blocking the
 * calling thread on each network read.
 */
package com.lanvato.pro.ui.home

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState
import com.lanvato.pro.models.SellerPublicProfile
import java.net.URL

fun loadProfileBitmaps(
    seller: SellerPublicProfile,
    sellerProfileBitmap: MutableState<Bitmap?>,
    coverProfileBitmap: MutableState<Bitmap?>
) {
    try {
        // A null or empty URL leaves that bitmap state unchanged.
        if (!seller.photoUrl.isNullOrEmpty()) {
            sellerProfileBitmap.value = URL(seller.photoUrl ?: "").openStream().use(BitmapFactory::decodeStream)
        }
        if (!seller.coverPhotoUrl.isNullOrEmpty()) {
            coverProfileBitmap.value = URL(seller.coverPhotoUrl ?: "").openStream().use(BitmapFactory::decodeStream)
        }
    } catch (e: Exception) {
        // Both downloads share one try, so a failed profile photo also skips the cover.
        e.printStackTrace()
    }
}
