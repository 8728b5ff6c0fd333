/*
 * Stores one seller with the callback, so calling it with no arguments runs onSellerClick(seller).
 */
package com.lanvato.pro.ui.home

import com.lanvato.pro.models.SellerPublicProfile

private class VosSellerClickAction(
    private val onSellerClick: (SellerPublicProfile) -> Unit,
    private val seller: SellerPublicProfile
) : () -> Unit {
    override fun invoke() {
        onSellerClick(seller)
    }
}
