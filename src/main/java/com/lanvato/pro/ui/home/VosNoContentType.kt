/*
 * Content type function that returns null for every seller.
 */
package com.lanvato.pro.ui.home

import com.lanvato.pro.models.SellerPublicProfile

private object VosNoContentType : (SellerPublicProfile) -> Any? {
    override fun invoke(seller: SellerPublicProfile): Any? = null
}
