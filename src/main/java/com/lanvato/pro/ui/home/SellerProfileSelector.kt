package com.lanvato.pro.ui.home

import androidx.compose.runtime.MutableState

class SellerProfileSelector(
    private val selectedSellerProfileState: MutableState<com.lanvato.pro.models.SellerPublicProfile?>
) : Function1<com.lanvato.pro.models.SellerPublicProfile?, Unit> {
    /**
     * Passing null clears the selected seller profile, closing whatever it drives.
     */
    override fun invoke(seller: com.lanvato.pro.models.SellerPublicProfile?) {
        selectedSellerProfileState.value = seller
    }
}
