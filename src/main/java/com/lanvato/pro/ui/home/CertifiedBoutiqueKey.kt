/*
 * Turns a per-seller key function into an index lookup over items; an index outside items throws.
 */
package com.lanvato.pro.ui.home

import com.lanvato.pro.models.SellerPublicProfile

internal class CertifiedBoutiqueKey(
    private val key: (SellerPublicProfile) -> Any,
    private val items: List<SellerPublicProfile>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
