/*
 * Profile-load callback that copies the seller's photo URL into state; a null profile clears any
 * earlier URL to null.
 */
package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState
import com.lanvato.pro.models.SellerPublicProfile

internal class SellerProfileLoaded(
    private val sellerProfileImageUrl: MutableState<String?>,
) : (SellerPublicProfile?) -> Unit
{
    override fun invoke(profile: SellerPublicProfile?) {
        this.sellerProfileImageUrl.value = profile?.photoUrl
    }
}
