/*
 * Gets a lazy list content type for an index by looking up that seller and passing it to
 * contentType.
 */
package com.lanvato.pro.ui.home

import com.lanvato.pro.models.SellerPublicProfile

private class VosItemContentTypeProvider(
    private val contentType: (SellerPublicProfile) -> Any?,
    private val items: List<SellerPublicProfile>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
