/*
 * Gets a lazy list key for an index by looking up that seller and applying key to it.
 */
package com.lanvato.pro.ui.home

import com.lanvato.pro.models.SellerPublicProfile

private class VosItemKeyProvider(
    private val key: (SellerPublicProfile) -> Any,
    private val items: List<SellerPublicProfile>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
