/*
 * Orders products newest first, because b's creation millis is compared before a's.
 */
package com.lanvato.pro.stores

import com.lanvato.pro.models.Product

internal class MarketplaceListingsNewestFirst : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int = compareValues(b.createdAt.time, a.createdAt.time)
}
