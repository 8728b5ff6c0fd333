/*
 * Sorts products newest first by comparing b's creation millis against a's, which reverses natural
 * order.
 */
package com.lanvato.pro.stores

import com.lanvato.pro.models.Product

internal class CatalogProductsNewestFirst : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int = compareValues(b.createdAt.time, a.createdAt.time)
}
