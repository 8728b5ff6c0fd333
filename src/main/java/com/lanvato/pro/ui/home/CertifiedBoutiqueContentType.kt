/*
 * Turns a per-seller content-type function into an index lookup over items; an index outside items
 * throws.
 */
package com.lanvato.pro.ui.home

import com.lanvato.pro.models.SellerPublicProfile

private class CertifiedBoutiqueContentType(
    private val contentType: (SellerPublicProfile) -> Any?,
    private val items: List<SellerPublicProfile>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
