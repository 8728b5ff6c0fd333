/*
 * Binds one suggested seller to a seller-click handler, giving a no-argument action that reports
 * that seller.
 */
package com.lanvato.pro.ui.home

import com.lanvato.pro.models.SellerPublicProfile

internal class SuggestionsBoutiqueClick(
    private val onSellerClick: (SellerPublicProfile) -> Unit,
    private val seller: SellerPublicProfile,
) : () -> Unit {
    override fun invoke() {
        onSellerClick(seller)
    }
}
